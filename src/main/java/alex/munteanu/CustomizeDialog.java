/*
 * Shows a title-less dialog whose OK button closes it and whose contact text starts an ACTION_VIEW
 * intent with a mailto URI, so a mail app can open a message with a preset subject and recipient.
 */
package alex.munteanu;

import alex.munteanu.totalscreencontrol.R;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class CustomizeDialog extends Dialog implements View.OnClickListener
{
	Button	okButton;
	TextView contact;
	Context con;

	public CustomizeDialog(Context context)
	{
		super(context);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		okButton = (Button) findViewById(R.id.OkButton);
		okButton.setOnClickListener(this);
		contact = (TextView) findViewById(R.id.Contact);
		contact.setOnClickListener(this);
		con = context;
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == okButton)
		{
			dismiss();
		}
		if (v == contact)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse("mailto:?subject=" + "Total Screen Control" + "&to=" + "support@mail.example");
			i.setData(data);
			con.startActivity(i);
		}
	}
}
