/*
 * Shows a version title and message in a styled dialog with ignore and update buttons, reporting
 * the pressed button's view id to an optional DialogInterface listener before dismissing. The
 * setters only store values and return the dialog for chaining. They must run before the dialog is
 * first created, since onCreate copies the values into the views once.
 */
package com.qihoo.gamelive;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class VersionDialog extends Dialog {
    public static class Builder{

    }

    private DialogInterface.OnClickListener m_OnClickListener;
    private String m_version;
    private String m_message;

    public  VersionDialog(Context context) {
        super(context, R.style.dialog);
    }

    public VersionDialog setOnClickListener( DialogInterface.OnClickListener listener )
    {
        m_OnClickListener = listener;
        return this;
    }

    public VersionDialog setVersion(String version)
    {
        m_version = version;
        return this;
    }

    public VersionDialog setMessage(String message)
    {
        m_message = message;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_dialog);
        InitDialog();
    }

    /**
     * Looks up views from the layout, so it works only after setContentView. Each button passes
     * its own resource id as the which argument, e.g. R.id.button_update, rather than a
     * DialogInterface button constant.
     */
    public void InitDialog() {
        TextView txtVersionTitle = (TextView)findViewById(R.id.textViewVersion);
        txtVersionTitle.setText( m_version );

        TextView txtVersionMessage = (TextView)findViewById(R.id.textViewMessage);
        txtVersionMessage.setText( m_message );

        findViewById(R.id.button_ingore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the dialog still closes.
                if( m_OnClickListener != null )
                    m_OnClickListener.onClick( VersionDialog.this,  R.id.button_ingore );
                VersionDialog.this.dismiss();
            }
        });

        findViewById(R.id.button_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( m_OnClickListener != null )
                    m_OnClickListener.onClick( VersionDialog.this,  R.id.button_update );
                VersionDialog.this.dismiss();
            }
        });
    }
}
