/*
 * While the item animator runs, paints a full-width band of one colour beneath the rows, filling
 * the gap between rows sliding toward each other. Each frame, the band's vertical bounds come from
 * the translated edges of the last child shifted up and the first child shifted down.
 */
package co.cybetix.swipetodelete;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class STDItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Built on the first animated frame, then reused for every later one.
     */
    private Drawable background;
    private final int backgroundColor;

    public STDItemDecoration(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ItemAnimator animator = parent.getItemAnimator();

        if (animator.isRunning()) {

            if (background == null) {
                background = new ColorDrawable(backgroundColor);
            }

            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

            View lastViewComingDown = null;
            View firstViewComingUp = null;

            // Определить пересекающиеся анимированные вью.
            for (int i = 0, cnt = layoutManager.getChildCount(); i < cnt; ++i) {
                View child = layoutManager.getChildAt(i);

                // Negative translation means the view sits above its layout slot; scanning in
                // child order keeps the last such view and stops at the first one shifted down,
                // skipping unshifted views.
                if (child.getTranslationY() < 0) {
                    lastViewComingDown = child;
                } else if (child.getTranslationY() > 0) {
                    firstViewComingUp = child;
                    break;
                }
            }

            int left = 0;
            int right = parent.getWidth();
            int top;
            int bottom;

            Rect bounds = new Rect();
            bounds.left = left;
            bounds.right = right;

            // Example: upper bottom 300 with translation -100 gives top 200; lower top 300 with
            // translation 100 gives bottom 400, so the band covers 200 to 400.
            if (lastViewComingDown != null && firstViewComingUp != null) {
                // Анимируют оба вида
                top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
            } else if (lastViewComingDown != null) {
                // Анимируется только верхний
                top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                // Band runs from the shifted bottom to the layout bottom, e.g. bottom 300 shifted
                // by -80 covers 220 to 300.
                bottom = lastViewComingDown.getBottom();
            } else if (firstViewComingUp != null) {
                // Анимируется только нижний
                top = firstViewComingUp.getTop();
                bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
            } else {
                // Нет смещённых вью: фон получает пустую область
                top = 0;
                bottom = 0;
            }

            bounds.top = top;
            bounds.bottom = bottom;

            background.setBounds(bounds);
            background.draw(canvas);
        }

        super.onDraw(canvas, parent, state);
    }
}
