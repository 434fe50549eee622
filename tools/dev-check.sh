#!/usr/bin/env bash
# Developers' check (CI does not use it): aapt and javac over the whole tree into /tmp/check-NAME,
# so that several people can build at once without touching target/.  Needs one `mvn generate-sources`
# run before (target/aars and target/cp.txt).
set -uo pipefail
N=${1:?usage: dev-check.sh NAME}; P=$(cd "$(dirname "$0")/.." && pwd); O=/tmp/check-$N
rm -rf "$O/gen" "$O/classes"; mkdir -p "$O"
AARS=$P/target/aars bash "$P/tools/android-build.sh" "$O" "$O/gen" "$O/resources.ap_" 2>&1
find "$P/src/main/java" "$P/stubs/java" "$P/stubs/server/java" "$O/gen" -name '*.java' > "$O/sources.txt" 2>/dev/null
javac -nowarn -encoding UTF-8 -Xmaxerrs 10000 -d "$O/classes" -cp "$(cat "$P/target/cp.txt"):$O/aar-classes" @"$O/sources.txt" 2>&1 | grep -v '^Note:'
echo "dev-check done"
