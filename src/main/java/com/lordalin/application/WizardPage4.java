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

/**
 * Fourth wizard page: how to pair the other device. Same fade-in pattern as the other pages; the
 * last page reuses it with its own layout, which holds the same view ids.
 */
public class WizardPage4 extends Fragment {

    private TextView desc;
    private ImageView icon;
    private Button nextPage;
    private boolean animShown = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    protected int getLayout() {
        return R.layout.wizard_page_4;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        desc = (TextView) view.findViewById(R.id.wizard_page_text);
        icon = (ImageView) view.findViewById(R.id.wizard_page_icon);
        nextPage = (Button) view.findViewById(R.id.wizard_page_next);

        // Views are hidden only before the animation has run, so a re-created view after it stays
        // visible.
        if (!animShown) {
            desc.setVisibility(View.INVISIBLE);
            icon.setVisibility(View.INVISIBLE);
            nextPage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must be called after onViewCreated. Fades last 1000 ms: desc from 0, icon from 500 and the
     * button from 700 ms.
     */
    public void startAnim() {
        if (!animShown) {
            animShown = true;
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(1000);
            desc.setAnimation(anim);

            AlphaAnimation anim2 = new AlphaAnimation(0, 1);
            anim2.setDuration(1000);
            anim2.setStartOffset(500);
            icon.setAnimation(anim2);

            AlphaAnimation anim3 = new AlphaAnimation(0, 1);
            anim3.setDuration(1000);
            anim3.setStartOffset(700);
            nextPage.setAnimation(anim3);

            // Made visible after the animations are attached, so the views fade in instead of
            // appearing at once.
            desc.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            nextPage.setVisibility(View.VISIBLE);
        }
    }
}
