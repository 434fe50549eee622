// Stand-in for the fast scroller library's com.viethoa.RecyclerViewFastScroller (the registry only has an
// old build on the pre-androidx support library): a vertical letter bar beside an androidx RecyclerView.
// Tapping or dragging over a letter scrolls the list to that letter's first row; a bubble shows the
// letter while dragging, or the adapter's bubble text while the list scrolls.
package com.viethoa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.viethoa.models.AlphabetItem;

import java.util.ArrayList;

public class RecyclerViewFastScroller extends LinearLayout {

    public interface BubbleTextGetter {
        String getTextToShowInBubble(int pos);
    }

    private final TextView bubble;
    private final View handle;
    private final LinearLayout alphabet;
    private ArrayList<AlphabetItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private int letterColor;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
            if (state == RecyclerView.SCROLL_STATE_IDLE && !dragging) bubble.setVisibility(GONE);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            // Only the user's own scrolling moves the active letter (not a jump asked by a letter).
            if (dragging || rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) return;
            int first = firstVisiblePosition();
            int index = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).position <= first) index = i;
            }
            setActive(index);
            if (rv.getAdapter() instanceof BubbleTextGetter)
                showBubble(((BubbleTextGetter) rv.getAdapter()).getTextToShowInBubble(first), index);
        }
    };

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.fast_scroller, this, true);
        bubble = findViewById(R.id.fastscroller_bubble);
        handle = findViewById(R.id.fastscroller_handle);
        alphabet = findViewById(R.id.alphabet);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void setUpAlphabet(ArrayList<AlphabetItem> items, boolean darkMode) {
        this.items = items;
        Context context = getContext();
        letterColor = ContextCompat.getColor(context, darkMode ? R.color.light_color : R.color.dark_color);
        alphabet.getBackground().mutate().setTint(ContextCompat.getColor(context, darkMode ? R.color.dark_color : R.color.light_color));
        alphabet.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView word = (TextView) LayoutInflater.from(context).inflate(R.layout.item_alphabet_layout, alphabet, false);
            word.setText(items.get(i).word);
            word.setOnClickListener(v -> select(index));
            alphabet.addView(word);
        }
        alphabet.setVisibility(items.isEmpty() ? GONE : VISIBLE);
        bubble.setVisibility(GONE);
        int active = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isActive) active = i;
        }
        setActive(active);
    }

    /** Lets a drag over the letters reach onTouchEvent even when it started on a letter. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && !items.isEmpty();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            dragging = true;
            int index = letterAt(event.getY() - alphabet.getTop());
            select(index);
            showBubble(items.get(index).word, index);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            bubble.setVisibility(GONE);
        }
        return true;
    }

    private int letterAt(float y) {
        int count = alphabet.getChildCount();
        for (int i = 0; i < count; i++) {
            if (y < alphabet.getChildAt(i).getBottom()) return i;
        }
        return count - 1;
    }

    private void select(int index) {
        setActive(index);
        if (recyclerView == null) return;
        int position = items.get(index).position;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    private void setActive(int index) {
        int accent = R.color.accent_color;
        if ("KINE".equals(FastScrollerGlobalVars.CURRENT_PROFILE)) accent = R.color.colorAccentKine;
        if ("TAXI".equals(FastScrollerGlobalVars.CURRENT_PROFILE)) accent = R.color.colorAccentTaxi;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).isActive = i == index;
            ((TextView) alphabet.getChildAt(i)).setTextColor(i == index ? ContextCompat.getColor(getContext(), accent) : letterColor);
        }
        handle.setVisibility(index >= 0 ? VISIBLE : INVISIBLE);
        if (index >= 0) handle.setTranslationY(letterCenter(index) - handle.getTop() - handle.getHeight() / 2f);
    }

    private void showBubble(String text, int index) {
        if (text == null || index < 0) {
            bubble.setVisibility(GONE);
            return;
        }
        bubble.setText(text);
        bubble.setVisibility(VISIBLE);
        bubble.setTranslationY(letterCenter(index) - bubble.getTop() - bubble.getHeight() / 2f);
    }

    private float letterCenter(int index) {
        View letter = alphabet.getChildAt(index);
        return alphabet.getTop() + letter.getTop() + letter.getHeight() / 2f;
    }

    private int firstVisiblePosition() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager)
            return ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
        return recyclerView.getChildCount() > 0 ? recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) : RecyclerView.NO_POSITION;
    }
}
