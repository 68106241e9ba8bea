package com.mivorio.dev872461.app1010509;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A LayoutManager that lays out children in a grid like {@link GridLayoutManager}, but may
 * raise the span count to fit the width of its RecyclerView.
 * <p>
 * When {@link ThemeUtils#isLandscape(Context)} is true, up to nine span counts starting at the
 * requested one are tried, and the one whose column width comes closest to
 * {@link ThemeUtils#getScreenHeight(Context)} divided by the requested span count is used.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
     /**
      * A weak reference, so the manager does not keep a detached RecyclerView alive.
      */
     protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
     /**
      * No initializer here: one would overwrite a value stored by setSpanCount while the super
      * constructor runs.
      */
     protected int spanCount;
     
     public ColumnGridLayoutManager(Context $context, int $spanCount) {
          super($context, $spanCount);
     }
     
     @Override
     public void setSpanCount(int $spanCount) {
          super.setSpanCount($spanCount);
          this.spanCount = $spanCount;
     }
     
     @Override
     public void onAttachedToWindow(RecyclerView $view) {
          super.onAttachedToWindow($view);
          recyclerViewRef = new WeakReference<RecyclerView>($view);
          // The result goes to the grid only; spanCount keeps the requested count, so that a
          // later attach starts from it again.
          super.setSpanCount(computeSpanCount(spanCount));
     }
     
     @Override
     public void onDetachedFromWindow(RecyclerView $view, RecyclerView.Recycler $recycler) {
          super.onDetachedFromWindow($view, $recycler);
          recyclerViewRef = new WeakReference<RecyclerView>(null);
     }
     
     /**
      * Computes the number of columns for the current width of the RecyclerView.
      * If the view has not been laid out yet, the given count is returned and the
      * computation is repeated once layout has happened.
      *
      * @param $spanCount The requested number of columns.
      * @return An adjusted column count.
      */
     protected final int computeSpanCount(int $spanCount) {
          RecyclerView $recyclerView = recyclerViewRef.get();
          if ($recyclerView == null) { return $spanCount; }
          
          int $spanCountLandscape = $spanCount;
          // A width of 0 means no layout has happened yet. The listener repeats the computation
          // after layout.
          if ($recyclerView.getWidth() == 0) {
               $recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener($recyclerView));
          } else {
               Context $context = $recyclerView.getContext();
               if (ThemeUtils.isLandscape($context)) {
                    int $parentWidth = $recyclerView.getWidth();
                    // Example: screen height 800 and span 2 give a target of 400. With a width of
                    // 1280, span 2 gives 640 (diff 240), 3 gives 426 (diff 26) and 4 gives 320
                    // (diff 80). The diff grew at 4, so the result is 3.
                    int $itemWidthHeightRatio = ThemeUtils.getScreenHeight($context) / $spanCount;
                    int $bestDiff = Integer.MAX_VALUE;
                    int $lastDiff = Integer.MAX_VALUE;
                    
                    for (int $i = 0; $i < 9; $i++) {
                         int $currentSpanCount = $spanCount + $i;
                         int $itemWidth = $parentWidth / $currentSpanCount;
                         int $currentDiff = Math.abs($itemWidth - $itemWidthHeightRatio);
                         
                         // The search stops as soon as the diff grows again.
                         if ($currentDiff < $bestDiff) {
                              $bestDiff = $currentDiff;
                              $spanCountLandscape = $currentSpanCount;
                         } else if ($currentDiff > $lastDiff) {
                              // the difference is growing again, keep the best count so far
                              return $spanCountLandscape;
                         }
                         $lastDiff = $currentDiff;
                    }
               }
          }
          return $spanCountLandscape;
     }
     
     protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
          private RecyclerView recyclerView;
          
          public SpanCountLayoutListener(RecyclerView $recyclerView) {
               recyclerView = $recyclerView;
          }
          
          @Override
          @SuppressWarnings("deprecation")
          public final void onGlobalLayout() {
               RecyclerView $view = recyclerView;
               // The listener removes itself so it runs once; before JELLY_BEAN only the
               // deprecated name exists.
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    $view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
               } else { $view.getViewTreeObserver().removeOnGlobalLayoutListener(this); }
               ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
          }
     }
}
