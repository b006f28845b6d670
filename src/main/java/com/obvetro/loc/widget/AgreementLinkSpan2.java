/*
 * Same as AgreementLinkSpan1 except that the "type" extra is 1: a tap starts AgreementActivity
 * from the stored activity, and the text is drawn in linkColor.
 */
package com.obvetro.loc.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obvetro.loc.ui.AgreementActivity;

public final class AgreementLinkSpan2 extends ClickableSpan
{
    final WarningDialog warningDialog;
    final int linkColor;
    final Activity activity;

    public AgreementLinkSpan2(WarningDialog warningDialog, Activity activity, int linkColor)
    {
        this.warningDialog = warningDialog;
        this.linkColor = linkColor;
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(activity, AgreementActivity.class);
        intent.putExtra("type", 1);
        activity.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        // ClickableSpan's default styling sets the link color and underline first; setting the
        // color afterwards replaces only the color, so the underline stays.
        super.updateDrawState(ds);
        ds.setColor(linkColor); //设置文字颜色
    }
}
