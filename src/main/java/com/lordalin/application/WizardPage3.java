/*
 * Shows the third wizard page, four texts, an icon and a button, and fades them in one after
 * another the first time startAnim runs. onViewCreated hides them until then, and animShown blocks
 * later runs, so the pager's repeated calls start the sequence once. When its view is made, the
 * page also opens the app's preferences file and an editor for it.
 */
package com.lordalin.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class WizardPage3 extends Fragment {

    private TextView text, text2, text3, text4;
    private ImageView icon;
    private Button nextPage;
    private boolean animShown = false;
    private SharedPreferences preferences;
    private SharedPreferences.Editor edit;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wizard_page_3, container, false);
        // Uses the same file key as the settings screen, so both see the same stored values.
        preferences = getContext().getSharedPreferences(Constants.preferenceFileKey, Context.MODE_PRIVATE);
        edit = preferences.edit();
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        text = (TextView) view.findViewById(R.id.wizard_page_3_text);
        text2 = (TextView) view.findViewById(R.id.wizard_page_3_text2);
        text3 = (TextView) view.findViewById(R.id.wizard_page_3_text3);
        text4 = (TextView) view.findViewById(R.id.wizard_page_3_text4);
        icon = (ImageView) view.findViewById(R.id.wizard_page_3_icon);
        nextPage = (Button) view.findViewById(R.id.nextPage3);

        // As on the other pages, hiding is skipped once the fade has run.
        if (!animShown) {
            text.setVisibility(View.INVISIBLE);
            text2.setVisibility(View.INVISIBLE);
            text3.setVisibility(View.INVISIBLE);
            text4.setVisibility(View.INVISIBLE);
            icon.setVisibility(View.INVISIBLE);
            nextPage.setVisibility(View.INVISIBLE);
        }

    }

    public void startAnim() {
        if (!animShown) {
            animShown = true;
            // Half-second fades with start offsets give this order: text at 0, icon at 0.5 s, the
            // three other texts at 0.7, 0.8 and 0.9 s, and the button at 1 s, fully shown at 1.5
            // s.
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(500);
            anim.setStartOffset(0);
            text.setAnimation(anim);

            AlphaAnimation anim2 = new AlphaAnimation(0, 1);
            anim2.setDuration(500);
            anim2.setStartOffset(500);
            icon.setAnimation(anim2);

            AlphaAnimation anim3 = new AlphaAnimation(0, 1);
            anim3.setDuration(500);
            anim3.setStartOffset(700);
            text2.setAnimation(anim3);

            AlphaAnimation anim4 = new AlphaAnimation(0, 1);
            anim4.setDuration(500);
            anim4.setStartOffset(800);
            text3.setAnimation(anim4);

            AlphaAnimation anim5 = new AlphaAnimation(0, 1);
            anim5.setDuration(500);
            anim5.setStartOffset(900);
            text4.setAnimation(anim5);

            AlphaAnimation anim6 = new AlphaAnimation(0, 1);
            anim6.setDuration(500);
            anim6.setStartOffset(1000);
            nextPage.setAnimation(anim6);

            // Made visible in the same call; until each offset passes, its animation keeps the
            // view at alpha 0.
            text.setVisibility(View.VISIBLE);
            text2.setVisibility(View.VISIBLE);
            text3.setVisibility(View.VISIBLE);
            text4.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            nextPage.setVisibility(View.VISIBLE);
        }
    }
}
