// Stand-in for the fast scroller library's com.viethoa.models.AlphabetItem (not served by the registry
// for androidx): one letter of the scroller's column and the list row it leads to.
package com.viethoa.models;

public class AlphabetItem {
    public int position;
    public String word;
    public boolean isActive;

    public AlphabetItem(int position, String word, boolean isActive) {
        this.position = position;
        this.word = word;
        this.isActive = isActive;
    }
}
