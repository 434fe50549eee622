#!/usr/bin/env bash
# Developers' run of one test class (CI does not use it): dev-check.sh, then the tests into
# /tmp/check-NAME/test-classes, then JUnit on the given classes (simple names).
set -uo pipefail
N=${1:?usage: dev-test.sh NAME TestClass...}; shift
P=$(cd "$(dirname "$0")/.." && pwd); O=/tmp/check-$N
bash "$P/tools/dev-check.sh" "$N" | grep -E 'error|dev-check' | head -40
rm -rf "$O/test-classes"; mkdir -p "$O/test-classes"; cp -r "$P/src/test/resources/." "$O/test-classes/"
CP="$O/test-classes:$O/classes:$(cat "$P/target/cp.txt")"
javac -nowarn -encoding UTF-8 -d "$O/test-classes" -cp "$CP" $(find "$P/src/test/java" -name '*.java') 2>&1 | grep -v '^Note:'
cd "$P" && java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Duser.language=fr -Duser.country=FR -cp "$CP" \
  org.junit.runner.JUnitCore $(printf 'com.dradedor.cofidoc.%s ' "$@")
