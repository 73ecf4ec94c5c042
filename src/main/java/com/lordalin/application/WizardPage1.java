/*
 * Shows the wizard's first page and fades its title, text, icon and button in the first time
 * startAnim runs. onViewCreated hides the views until then. The animShown flag keeps the fade to
 * one run per fragment instance, even though the pager calls startAnim many times.
 */
package com.lordalin.application;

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

public class WizardPage1 extends Fragment {

    private TextView title, desc;
    private ImageView icon;
    private Button nextPage;
    private boolean animShown = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_page_1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        title = (TextView) view.findViewById(R.id.title_tutorial);
        desc = (TextView) view.findViewById(R.id.wizard_page_1_text);
        nextPage = (Button) view.findViewById(R.id.nextPage);
        icon = (ImageView) view.findViewById(R.id.wizard_page_1_icon);

        // Once the fade has run, a recreated view is left visible rather than hidden again with no
        // fade to follow.
        if (!animShown) {
            title.setVisibility(View.INVISIBLE);
            desc.setVisibility(View.INVISIBLE);
            nextPage.setVisibility(View.INVISIBLE);
            icon.setVisibility(View.INVISIBLE);
        }

    }

    public void startAnim() {
        if (!animShown) {
            animShown = true;
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(3000);
            // A start offset keeps each view at alpha 0 until its turn, because AlphaAnimation
            // applies its start value before starting by default. Timeline: title 0 to 3 s, text 2
            // to 5 s, icon 2.5 to 5.5 s, button 3 to 6 s.
            title.setAnimation(anim);

            AlphaAnimation anim2 = new AlphaAnimation(0, 1);
            anim2.setDuration(3000);
            anim2.setStartOffset(2000);
            desc.setAnimation(anim2);

            AlphaAnimation anim3 = new AlphaAnimation(0, 1);
            anim3.setDuration(3000);
            anim3.setStartOffset(2500);
            icon.setAnimation(anim3);

            AlphaAnimation anim4 = new AlphaAnimation(0, 1);
            anim4.setDuration(3000);
            anim4.setStartOffset(3000);
            nextPage.setAnimation(anim4);

            // The views are made visible right after their animations are set, so they draw
            // through the fades instead of appearing at full alpha.
            title.setVisibility(View.VISIBLE);
            desc.setVisibility(View.VISIBLE);
            nextPage.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
        }
    }
}
