// Stand-in for ViewPagerIndicator's CirclePageIndicator, for the androidx ViewPager (see the class comment).
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the ViewPagerIndicator library's CirclePageIndicator, which only exists for the
 * old support-library ViewPager: one dot a page of the androidx ViewPager it is given, centred,
 * the current page's dot filled and the others outlined.
 */
public class CirclePageIndicator extends View {

	private final Paint _fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager _pager;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Colours, radius and stroke are fixed here; the library reads them from XML attributes
		// and its style.
		_fill.setColor(0xFFFFFFFF);
		_stroke.setColor(0xFFFFFFFF);
		_stroke.setStyle(Paint.Style.STROKE);
		_stroke.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * The library throws when the pager has no adapter; this stub accepts it and draws nothing.
	 */
	public void setViewPager(ViewPager pager) {
		_pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});
		pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
			@Override
			public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_pager == null || _pager.getAdapter() == null) {
			return;
		}
		int count = _pager.getAdapter().getCount();
		float radius = 4 * getResources().getDisplayMetrics().density;
		float step = 4 * radius;
		float x = (getWidth() - (count - 1) * step) / 2f;
		float y = getHeight() / 2f;
		for (int page = 0; page < count; page++) {
			canvas.drawCircle(x + page * step, y, radius, page == _pager.getCurrentItem() ? _fill : _stroke);
		}
	}
}
