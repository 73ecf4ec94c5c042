/*
 * Shows the second wizard page, two text and icon pairs and a button, and fades them in once. The
 * views start hidden in onViewCreated. startAnim is called by the pager whenever this page is the
 * reported position, and animShown lets only the first call run the fades.
 */
package com.lordalin.application;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class WizardPage2 extends Fragment {

    private TextView desc, desc2;
    private ImageView icon, icon2;
    private Button nextPage;
    private boolean animShown = false;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_page_2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        desc = (TextView) view.findViewById(R.id.wizard_page_2_text);
        icon = (ImageView) view.findViewById(R.id.wizard_page_2_icon);
        nextPage = (Button) view.findViewById(R.id.nextPage2);
        desc2 = (TextView) view.findViewById(R.id.wizard_page_2_text2);
        icon2 = (ImageView) view.findViewById(R.id.wizard_page_2_icon2);

        // Skipped after the fade has run, so a view recreated later shows at once.
        if (!animShown) {
            desc.setVisibility(View.INVISIBLE);
            icon.setVisibility(View.INVISIBLE);
            icon2.setVisibility(View.INVISIBLE);
            desc2.setVisibility(View.INVISIBLE);
            nextPage.setVisibility(View.INVISIBLE);
        }
    }

    public void startAnim() {
        if (!animShown) {
            animShown = true;
            Log.v("Continue", "Anim");
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(1000);
            // One-second fades: text 0 to 1 s, icon 0.5 to 1.5 s, second text and button together
            // 0.7 to 1.7 s, second icon 0.8 to 1.8 s. From 0.8 s on, all five views are fading in
            // at once.
            desc.setAnimation(anim);

            AlphaAnimation anim2 = new AlphaAnimation(0, 1);
            anim2.setDuration(1000);
            anim2.setStartOffset(500);
            icon.setAnimation(anim2);

            AlphaAnimation anim3 = new AlphaAnimation(0, 1);
            anim3.setDuration(1000);
            anim3.setStartOffset(700);
            desc2.setAnimation(anim3);

            AlphaAnimation anim4 = new AlphaAnimation(0, 1);
            anim4.setDuration(1000);
            anim4.setStartOffset(800);
            icon2.setAnimation(anim4);

            AlphaAnimation anim5 = new AlphaAnimation(0, 1);
            anim5.setDuration(1000);
            anim5.setStartOffset(700);
            nextPage.setAnimation(anim5);

            // Visible right away; each animation holds its view at alpha 0 until its offset
            // passes.
            desc.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            icon2.setVisibility(View.VISIBLE);
            desc2.setVisibility(View.VISIBLE);
            nextPage.setVisibility(View.VISIBLE);

        }
    }
}
