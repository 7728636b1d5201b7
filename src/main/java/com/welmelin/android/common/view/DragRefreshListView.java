/*
 * Implements pull-to-refresh on a ListView with a small state machine driven by onTouchEvent. The
 * header's top padding tracks the drag, and setState applies each state's padding, arrow, progress
 * bar and label, doing work only when the state changes. The owner must keep firstItemIndex
 * current, because tracking starts only while it is 0. It must also call onRefreshComplete after
 * its refresh, because the REFRESHING state ignores drags until then. Touch events always go on to
 * ListView, so scrolling and clicks keep working.
 */
package com.welmelin.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.common.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * ListView with a hidden header (drag_refresh_header, always list position 0). Pulling down while
 * the first item is shown uncovers the header; releasing it past its full height starts a refresh
 * through the OnRefreshListener, and onRefreshComplete hides it again. The owner reports the
 * first visible item through setFirstItemIndex.
 */
public class DragRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    /**
     * The header moves half as far as the finger.
     */
    private static final int DRAG_RATIO = 2;

    private View header;
    private View arrow;
    private ProgressBar progressBar;
    private TextView tips;
    private TextView lastUpdated;
    private int headerHeight;

    /**
     * -1 matches no state, so the first setState(STATE_DONE) in init is not skipped as a repeat.
     */
    private int state = -1;
    private int firstItemIndex;
    /**
     * True from the moment a gesture starts at the top, or first reaches it, until the finger
     * lifts; startY is where tracking began and is the zero point of the drag.
     */
    private boolean tracking;
    private float startY;

    private OnRefreshListener onRefreshListener;

    public DragRefreshListView(Context context) {
        super(context);
        init();
    }

    public DragRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        header = LayoutInflater.from(getContext()).inflate(R.layout.drag_refresh_header, this, false);
        arrow = header.findViewById(R.id.head_arrowImageView);
        progressBar = (ProgressBar) header.findViewById(R.id.head_progressBar);
        tips = (TextView) header.findViewById(R.id.head_tipsTextView);
        lastUpdated = (TextView) header.findViewById(R.id.head_lastUpdatedTextView);

        // Measured without limits before layout, so headerHeight is known before the first touch
        // and can hide the header with a negative padding.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(unspecified, unspecified);
        headerHeight = header.getMeasuredHeight();
        // With isSelectable false the header is never clicked or focused as a list item.
        addHeaderView(header, null, false);
        setState(STATE_DONE);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public void setFirstItemIndex(int firstItemIndex) {
        this.firstItemIndex = firstItemIndex;
    }

    public void onRefreshComplete() {
        lastUpdated.setText(getContext().getString(R.string.pull_to_refresh_last_update,
                DateFormat.getDateTimeInstance().format(new Date())));
        setState(STATE_DONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Tracking may start on a later MOVE, once the list has scrolled back to the top,
                // with startY taken there.
                if (!tracking && firstItemIndex == 0) {
                    tracking = true;
                    startY = ev.getY();
                }
                if (tracking && state != STATE_REFRESHING) {
                    // With headerHeight 60, a finger 80 px below startY gives distance 40, padding
                    // -20 (two thirds shown) and PULL. At 130 px the distance is 65, the padding 5
                    // and the state RELEASE.
                    int distance = (int) (ev.getY() - startY) / DRAG_RATIO;
                    if (distance <= 0) {
                        // Dragging back above the start hides the header again.
                        setState(STATE_DONE);
                    } else {
                        header.setPadding(0, distance - headerHeight, 0, 0);
                        setState(distance >= headerHeight ? STATE_RELEASE : STATE_PULL);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger ends the gesture: a drag that reached RELEASE starts a
                // refresh, a shorter one snaps back, and DONE or REFRESHING stay as they are.
                tracking = false;
                if (state == STATE_RELEASE) {
                    setState(STATE_REFRESHING);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                } else if (state == STATE_PULL) {
                    setState(STATE_DONE);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setState(int newState) {
        // Repeated calls with the same state do nothing, so the stream of MOVE events touches the
        // views only on a change; onTouchEvent sets the padding itself during PULL and RELEASE.
        if (newState == state) {
            return;
        }
        state = newState;
        switch (state) {
            case STATE_DONE:
                header.setPadding(0, -headerHeight, 0, 0);
                progressBar.setVisibility(View.GONE);
                arrow.setVisibility(View.VISIBLE);
                arrow.setRotation(0);
                tips.setText(R.string.pull_to_refresh_tap_label);
                break;
            case STATE_PULL:
                arrow.setRotation(0);
                tips.setText(R.string.pull_to_refresh_tap_label);
                break;
            case STATE_RELEASE:
                arrow.setRotation(180);
                tips.setText(R.string.pull_to_refresh_release_label);
                break;
            case STATE_REFRESHING:
                header.setPadding(0, 0, 0, 0);
                arrow.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                tips.setText(R.string.pull_to_refresh_refreshing_label);
                break;
        }
    }
}
