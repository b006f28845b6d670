/*
 * Clickable text span that draws in the given link color and, when tapped, starts
 * AgreementActivity from the stored activity with the "type" extra set to 0.
 */
package com.obvetro.loc.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obvetro.loc.ui.AgreementActivity;

// 可点击的协议链接文本
public final class AgreementLinkSpan1 extends ClickableSpan
{
    final WarningDialog warningDialog;
    final int linkColor;
    final Activity activity;

    public AgreementLinkSpan1(WarningDialog warningDialog, Activity activity, int linkColor)
    {
        this.warningDialog = warningDialog;
        this.linkColor = linkColor;
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(activity, AgreementActivity.class);
        // The only difference from AgreementLinkSpan2, which sends 1 to the same activity.
        intent.putExtra("type", 0);
        activity.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        super.updateDrawState(ds);
        ds.setColor(linkColor); //设置文字颜色
    }
}
