/*
 * Lays out twelve DialPadButtons on a 3 by 4 grid and builds a phone number string from their
 * clicks and long clicks. initialize creates the buttons in a fixed order and registers a one-time
 * layout listener that finds the TextView named by an attribute and mirrors the number into it.
 * onLayout adds the buttons as children and places them only once exactly twelve children exist.
 * onMeasure derives the button size and gutter from the width. The call button passes the current
 * string to OnCallClickListener.
 */
package eu.jalvirix.dailycompanion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.Attributes;
import app.drive.data.BadgeInfo;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;

import java.util.LinkedList;
import java.util.List;

public class DialPad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Gutter as a fraction of the measured width.
	 */
	private static float	gutterRatio	= 0.025f;
	/**
	 * Fixed positions: 0 to 8 hold digits 1 to 9, 9 is call, 10 is zero and 11 is delete;
	 * onLayout, setHelpDescriptor and layoutButton rely on them.
	 */
	private List<DialPadButton> buttons = new LinkedList<DialPadButton>();
	/**
	 * Raw typed characters; starts empty.
	 */
	private String phoneNumber = "";
	private TextView numberView;
	/**
	 * Resource id read from attributes, 0 when the attribute is absent.
	 */
	private int numberViewId;
	private ViewTreeObserver.OnGlobalLayoutListener	globalLayoutListener;

	private OnCallClickListener callClickListener;
	float buttonWidth;
	float buttonHeight;
	float gutter;
	float horizontalOffset;
	
	public DialPad(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	public DialPad(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context, attrs);
	}

	/**
	 * initialize is not called here, so the button list stays empty and no number view is found.
	 */
	public DialPad(Context context)
	{
		super(context);
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	@Override
	public void onClick(View view)
	{
		DialPadButton button = (DialPadButton)view;

		// A normal click stops appending once 20 characters are held.
		if(button.getAction() == DialPadButton.ButtonAction.VALUE && phoneNumber.length() < 20)
		{
			phoneNumber += button.getMainValue();
		}

		if(button.getAction() == DialPadButton.ButtonAction.DELETE)
		{
			deleteLastDigit();
		}
		
		// Without a listener a call click only refreshes the display.
		if(button.getAction() == DialPadButton.ButtonAction.CALL && callClickListener != null)
		{
			callClickListener.onCall(phoneNumber);
		}

		showNumber(phoneNumber);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// Buttons are attached lazily, skipping any already attached to this view.
		for(int i = 0; i < buttons.size(); i++)
		{
			View view = buttons.get(i);
			
			if(view.getParent() == null || view.getParent() != this)
			{
				addView(view);
				
				view.setOnClickListener(this);
				
				// Long clicks go to 7 (*), 9 (#), 0 (+) and delete.
				if(i == 6 || i == 8 || i == 10 || i == 11)
				{
					view.setOnLongClickListener(this);
				}
			}
		}

		// Placement is skipped for any other child count.
		if(getChildCount() == 12)
		{
			for(int i = 0; i < getChildCount(); i++)
			{
				layoutButton(getChildAt(i), i);
			}
		}
	}
	

	@Override
	public boolean onLongClick(View view)
	{
		DialPadButton button = (DialPadButton)view;

		if(button.getAction() == DialPadButton.ButtonAction.VALUE)
		{
			phoneNumber += button.getSubscriptValue();
		}
		
		if(button.getAction() == DialPadButton.ButtonAction.DELETE)
		{
			phoneNumber = "";
		}

		showNumber(phoneNumber);

		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height;
		
		// Example, width 400: gutter 10 and buttons (400 - 20) / 3 = 126.7 wide, which fills the
		// width exactly.
		gutter = gutterRatio * getMeasuredWidth();

		// Portrait tablet: the grid uses 90% of the width, e.g. (360 - 20) / 3 = 113.3, shifted
		// right by 400 - 340 - 40 = 20.
		if(!getResources().getBoolean(R.bool.landscape) && DailyApplication.tablet)
		{
			buttonWidth = ((int)(getMeasuredWidth() * 0.9) - (gutter * 2))/3;
			horizontalOffset = getMeasuredWidth() - (3 * buttonWidth) - (gutter * 4);
		}
		else
		{
			buttonWidth = (getMeasuredWidth() - (gutter * 2))/3;
			horizontalOffset = 0;
		}		
		buttonHeight = buttonWidth * DialPadButton.defaultAspectRatio;
		// Four rows and three gutters; the width from the parent is kept.
		height = (int) (4 * buttonHeight + (3 * gutter)) ;

		setMeasuredDimension(getMeasuredWidth(), height);
	}

	public void setHelpDescriptor(BadgeInfo call, BadgeInfo erase)
	{
		// Tags go on the call and delete buttons.
		buttons.get(9).setTag(call);
		buttons.get(11).setTag(erase);
	}

	public void setOnCallClickListener(OnCallClickListener onCallClickListener)
	{
		this.callClickListener = onCallClickListener;

	}

	public void setPhoneNumber(String phoneNumber) 
	{
		this.phoneNumber = phoneNumber;
		showNumber(this.phoneNumber);
	}

	private void initialize(Context context, AttributeSet attrs) 
	{
		// Runs once after the first global layout, when the view tree can resolve numberViewId,
		// and then removes itself.
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if(numberViewId != 0)
				{
					numberView = (TextView)getRootView().findViewById(numberViewId);
				}
				numberView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
				showNumber(phoneNumber);
				
				// Before API 16 only the older removal method exists.
				if (Build.VERSION.SDK_INT < 16)
				{
					getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
				}
				else
				{
					getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
				}
			}
		};
		getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Attributes.DialPadWidgetProperties, 0, 0);
		
		try
		{
			// Index 0 of DialPadWidgetProperties holds the number view's id.
			numberViewId = a.getResourceId(0, 0);
		}
		finally
		{
			a.recycle();
		}
		
		int white = ContextCompat.getColor(context, R.color.white);
		int digitColor =  ContextCompat.getColor(context, R.color.digit);
		int pressedDigitColor = ContextCompat.getColor(context, R.color.digit_pressed);
		
		// The second text is the subscript that a long click appends.
		buttons.add(new DialPadButton(getContext(), "1", "",  white, white, digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));
		buttons.add(new DialPadButton(getContext(), "2", "",  white, white,digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));
		buttons.add(new DialPadButton(getContext(), "3", "",  white, white, digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));
		
		buttons.add(new DialPadButton(getContext(), "4", "", white, white, digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));
		buttons.add(new DialPadButton(getContext(), "5", "", white, white,digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));
		buttons.add(new DialPadButton(getContext(), "6", "",  white, white, digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));

		buttons.add(new DialPadButton(getContext(), "7", "*", white, white, digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));
		buttons.add(new DialPadButton(getContext(), "8", "", white, white,digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));
		buttons.add(new DialPadButton(getContext(), "9", "#", white, white, digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));
		
		buttons.add(new DialPadButton(getContext(), "R", "", white, white, ContextCompat.getColor(context, R.color.answer_button), ContextCompat.getColor(context, R.color.answer_button_pressed), getResources().getDrawable(R.drawable.btn_phone_phone_icon), "sans-serif", DialPadButton.ButtonAction.CALL));
		buttons.add(new DialPadButton(getContext(), "0", "+", white, white, digitColor, pressedDigitColor, null, "sans-serif", DialPadButton.ButtonAction.VALUE));
		buttons.add( new DialPadButton(getContext(), "", "", white, white, digitColor, pressedDigitColor, getResources().getDrawable(R.drawable.btn_phone_erase), "sans-serif", DialPadButton.ButtonAction.DELETE));
	}

	private void showNumber(String phoneNumber) 
	{
		if(numberView != null)
		{
			numberView.setText("");
			numberView.setText(phoneNumber);
		}
	}
	
	private void deleteLastDigit()
	{
		int numberLength = phoneNumber.length();
		if(numberLength > 0)
		{
			// An empty number is left as it is.
			phoneNumber = phoneNumber.substring(0, numberLength - 1);
		}		
	}

	// Places the buttons on a 3 x 4 grid
	private void layoutButton(View button, int key) 
	{
		// The key's column is key % 3 and its row is key / 3, e.g. key 7 goes to column 1, row 2.
		switch(key)
		{
			case 0:
				placeButton(button, 0, 0);
				break;

			case 1:
				placeButton(button, buttonWidth + gutter, 0);
				break;
			
			case 2:
				placeButton(button, 2 * (buttonWidth + gutter), 0);
				break;
			
			case 3:
				placeButton(button, 0,  (buttonHeight + gutter));
				break;

			case 4:
				placeButton(button, buttonWidth + gutter, buttonHeight + gutter);
				break;
			
			case 5:
				placeButton(button, 2 * (buttonWidth + gutter), (buttonHeight + gutter));
				break;

			case 6:
				placeButton(button, 0, 2 * (buttonHeight + gutter));
				break;

			case 7:
				placeButton(button, buttonWidth + gutter, 2 * (buttonHeight + gutter));
				break;
			
			case 8:
				placeButton(button, 2 * (buttonWidth + gutter), 2 * (buttonHeight + gutter));
				break;

			case 9:
				placeButton(button, 0, 3 * (buttonHeight + gutter));
				break;

			case 10:
				placeButton(button, buttonWidth + gutter, 3 * (buttonHeight + gutter));
				break;
			
			case 11:
				placeButton(button, 2 * (buttonWidth + gutter), 3 * (buttonHeight + gutter));
				break;
		}
	}

	private void placeButton(View button, float x, float y)
	{
		// horizontalOffset shifts only the x position, so a tablet grid sits toward the right.
		button.layout((int) (horizontalOffset + x), (int) (y), (int) (horizontalOffset + x + buttonWidth), (int) (y + buttonHeight));
	}

	public interface OnCallClickListener
	{
		void onCall(String number);
	}
}
