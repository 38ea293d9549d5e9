/*
 * Checks that STDItemDecoration paints nothing while the list is at rest, and exactly one red
 * rectangle over the space a removed row leaves while the item animator runs. A four-row list in a
 * 400 by 1000 box is drawn once. Row 1 is then removed from the list and the adapter, laid out
 * again so the animator starts, and drawn onto a canvas that records rectangles.
 */
package co.cybetix.swipetodelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class STDItemDecorationTest {

    private static final int ITEM_HEIGHT = 100;

    @Test
    public void paintsTheGapOfARemovedItemOnlyWhileTheAnimatorRuns() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new Items(items);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new STDItemDecoration(Color.RED));
        // The view has no parent here, so the test measures and lays it out by hand before each
        // draw.
        layOut(recyclerView);

        RecordingCanvas idle = new RecordingCanvas();
        recyclerView.draw(idle);
        assertTrue(idle.rects.isEmpty());

        items.remove(1);
        adapter.notifyItemRemoved(1);
        // The removal is applied, and the animations started, during this layout pass.
        layOut(recyclerView);
        assertTrue(recyclerView.getItemAnimator().isRunning());

        RecordingCanvas animating = new RecordingCanvas();
        // With rows 100 high, row c moves from top 200 to top 100 but is still drawn at 200, so
        // the expected rectangle is 0,100 to 400,200.
        recyclerView.draw(animating);
        // The items below the removed one are laid out one row up and drawn where they were, so
        // the gap runs from the first one's new top to its drawn top.
        assertEquals(Arrays.asList(new Rect(0, ITEM_HEIGHT, 400, 2 * ITEM_HEIGHT)), animating.rects);
        assertEquals(Color.RED, animating.color);
    }

    private static void layOut(RecyclerView recyclerView) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 400, 1000);
    }

    /**
     * Only drawRect(Rect, Paint) is overridden, so rectangles drawn through other overloads are
     * not recorded; each Rect is copied so later changes to the passed object leave the record
     * alone.
     */
    private static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();
        int color;

        @Override
        public void drawRect(Rect rect, Paint paint) {
            rects.add(new Rect(rect));
            color = paint.getColor();
        }
    }

    /**
     * Each row is a full-width View ITEM_HEIGHT high, and the count reads the shared list, so the
     * list must change before notifyItemRemoved.
     */
    private static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> items;

        Items(List<String> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
