/*
 * Shows a fixed error message with OK, Copy and More buttons, all handled by one click listener
 * keyed on the view id. More replaces the message with the "stack" string from the launching
 * intent and shows Copy. Copy puts whatever text is on screen onto the clipboard.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ErrorActivity extends Activity implements View.OnClickListener 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
        // From Honeycomb on, a touch outside the window does not close it, so OK is the only
        // button that dismisses it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        	setFinishOnTouchOutside(false);

		setContentView(R.layout.show_error);

        TextView text = findViewById(R.id.error_text);
        text.setText(R.string.error_text);

		Button ok = findViewById(R.id.error_btn_ok);
		ok.setOnClickListener(this);

		Button copy = findViewById(R.id.error_btn_copy);
		copy.setOnClickListener(this);

		Button more = findViewById(R.id.error_btn_more);
		more.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
	    if (v.getId() == R.id.error_btn_ok)
	    {
	    	finish();
	    }
	    else if (v.getId() == R.id.error_btn_copy)
	    {
	        TextView tv = findViewById(R.id.error_text);
	        String text = tv.getText().toString();
	        Clipboard.putText(this, text);
	    }
	    else if (v.getId() == R.id.error_btn_more)
		{
	    	// Hiding More means the stack can be loaded only once, and Copy is shown at the same
	    	// moment.
	    	v.setVisibility(View.GONE);
	    	
	        Button copy =  findViewById(R.id.error_btn_copy);
	        copy.setVisibility(View.VISIBLE);
	        
	    	// If the extra is missing this is null, and the TextView then shows empty text.
	    	String stack = getIntent().getStringExtra("stack");
			TextView error_text = findViewById(R.id.error_text);
			error_text.setText(stack);
	    }
	}
}
