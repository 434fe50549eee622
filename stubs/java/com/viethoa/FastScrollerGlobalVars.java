// Stand-in for the fast scroller library's com.viethoa.FastScrollerGlobalVars (not served by the registry):
// the profile ("KINE", "TAXI" or other) whose accent colour marks the active letter.
package com.viethoa;

public class FastScrollerGlobalVars {
    public static String CURRENT_PROFILE = "";
}
