package com.ixberio.roomfinder.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixberio.roomfinder.library.R;

/**
 *  The view of the arrow to display in the map
 * 
 *
 */
public class ArrowView extends ImageView
{	
	/**
	 * Enum to list all the possible arrow positions
	 * 
	 *
	 */
	public enum Arrows
	{
		/**
		 * Each value equals the constant's declaration position; setArrowValue and incrementArrow
		 * index values() by position, so keep the two aligned when adding or reordering constants.
		 */
		ARROW_NORTH(0),
		ARROW_NORTHEAST(1),
		ARROW_EAST(2),
		ARROW_SOUTHEAST(3),
		ARROW_SOUTH(4),
		ARROW_SOUTHWEST(5),
		ARROW_WEST(6),
		ARROW_NORTHWEST(7),
		ARROW_NORTH_TO_WEST(8),
		ARROW_NORTH_TO_EAST(9),
		ARROW_EAST_TO_NORTH(10),
		ARROW_EAST_TO_SOUTH(11),
		ARROW_SOUTH_TO_EAST(12),
		ARROW_SOUTH_TO_WEST(13),
		ARROW_WEST_TO_SOUTH(14),
		ARROW_WEST_TO_NORTH(15),
		STAIRCASE_DOWN(16),
		STAIRCASE_UP(17),
		ARROW_EMPTY(18);
		public int value;
		
		Arrows(int _value) {
			value = _value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * 
		 * @return The drawable resource id of the image that relates to this direction
		 */
		public int getImageResource() {
			switch(this) {
				case ARROW_EAST:			return R.drawable.arrow_east;
				case ARROW_NORTH:			return R.drawable.arrow_north;
				case ARROW_NORTHEAST:		return R.drawable.arrow_northeast;
				case ARROW_NORTHWEST:		return R.drawable.arrow_northwest;
				case ARROW_SOUTH:			return R.drawable.arrow_south;
				case ARROW_SOUTHEAST:		return R.drawable.arrow_southeast;
				case ARROW_SOUTHWEST:		return R.drawable.arrow_southwest;
				case ARROW_WEST:			return R.drawable.arrow_west;
				case ARROW_EMPTY:			return R.drawable.arrow_empty;
				case ARROW_NORTH_TO_EAST:	return R.drawable.arrow_north_to_east;
				case ARROW_NORTH_TO_WEST:	return R.drawable.arrow_north_to_west;
				case ARROW_EAST_TO_NORTH:	return R.drawable.arrow_east_to_north;
				case ARROW_EAST_TO_SOUTH:	return R.drawable.arrow_east_to_south;
				case ARROW_SOUTH_TO_EAST:	return R.drawable.arrow_south_to_east;
				case ARROW_SOUTH_TO_WEST:	return R.drawable.arrow_south_to_west;
				case ARROW_WEST_TO_NORTH:	return R.drawable.arrow_west_to_north;
				case ARROW_WEST_TO_SOUTH:	return R.drawable.arrow_west_to_south;
				case STAIRCASE_UP:			return R.drawable.staircase_up;
				case STAIRCASE_DOWN:		return R.drawable.staircase_down;
			}
			// Reached only by a constant with no case above; the -1 is then passed straight to
			// setImageResource.
			return -1;
		}
	}
	
	/**
	 * The current value of this arrow displayed
	 */
	private Arrows _current_arrow = Arrows.values()[0];
	
	/**
	 * Basic constructor for an arrow view
	 * @param context
	 */
	public ArrowView(Context context) {
		super(context);
		// The field initializer has already run when super returns, so every new view shows
		// ARROW_NORTH at once.
		changeImageResource();
	}
	
	/**
	 * Basic constructor for an arrow view
	 * @param context
	 * @param attrs
	 */
	public ArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		changeImageResource();
	}
	/**
	 * Basic constructor for an arrow view
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ArrowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		changeImageResource();
	}
	
	/**
	 * Increment to the next arrow value
	 */
	public void incrementArrow() {
		// Cycles through all 19 states, including staircases and empty; after ARROW_EMPTY (18) it
		// wraps, since (18 + 1) % 19 = 0 gives ARROW_NORTH.
		_current_arrow = Arrows.values()[(_current_arrow.ordinal()+1) % Arrows.values().length];
		changeImageResource();
	}
	
	/**
	 * Set the arrow display directly
	 * @param a
	 */
	public void setArrowImage(Arrows a) {
		// A null value is stored first and then throws NullPointerException in
		// changeImageResource.
		this._current_arrow = a;
		changeImageResource();
	}
	
	/**
	 * Set the arrow any direct number of possible states
	 * @param a
	 */
	public void setArrowValue(int a) {
		// Takes a position from 0 to 18; any other number throws ArrayIndexOutOfBoundsException
		// and leaves the current arrow unchanged.
		this._current_arrow = Arrows.values()[a];
		changeImageResource();
	}
	
	/**
	 * Get the current direction of the arrow in this view
	 * @return
	 */
	public Arrows getCurrentArrow() {
		return this._current_arrow;
	}
	
	/**
	 * Change the image resource with the new enum parameter
	 */
	private void changeImageResource() {
		setImageResource(_current_arrow.getImageResource());
	}
}
