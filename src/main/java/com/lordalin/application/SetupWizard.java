/*
 * Runs a five-page setup wizard in a swipeable pager with dot tabs. The activity keeps one
 * instance of each page in fields. The adapter hands these to the pager and, when the pager
 * restores its own instances, swaps them into the fields. Scrolling calls startAnim on the page at
 * the reported position, and each page's button calls nextPage to move on or end the wizard.
 */
package com.lordalin.application;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class SetupWizard extends FragmentActivity {

    /**
     * Created with the activity so getItem can return them; after a recreation the adapter
     * replaces them with the restored pages.
     */
    private WizardPage1 page1 = new WizardPage1();
    private WizardPage2 page2 = new WizardPage2();
    private WizardPage3 page3 = new WizardPage3();
    private WizardPage4 page4 = new WizardPage4();
    private WizardPage5 page5 = new WizardPage5();
    private PagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabDots);

        adapter = new WizardPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // Tabs are built from the adapter, giving one dot per page.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

                // The position passed is the left page while a scroll is under way. A drag from
                // the first page to the second keeps calling page1.startAnim until the second page
                // settles and reports 1. Repeated calls do nothing, because each page runs its
                // animation only once.
                if (i == 0) {
                    page1.startAnim();
                } else if (i == 1) {
                    page2.startAnim();
                } else if (i == 2) {
                    page3.startAnim();
                } else if (i == 3) {
                    page4.startAnim();
                } else if (i == 4) {
                    page5.startAnim();
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * The pages' buttons call this through android:onClick: the next page, or the end of the
     * wizard on the last one.
     */
    public void nextPage(View button) {
        // With five pages, positions 0 to 3 move one page on, and position 4, the last, closes the
        // wizard.
        if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            finish();
        }
    }

    public class WizardPageAdapter extends FragmentStatePagerAdapter {

        public WizardPageAdapter(FragmentManager supportFM) {
            super(supportFM);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the kept instances by position; a position past 4 gives null, which a count
            // of 5 keeps the pager from asking for.
            if (i == 0) {
                return page1;
            } else if (i == 1) {
                return page2;
            } else if (i == 2) {
                return page3;
            } else if (i == 3) {
                return page4;
            } else if (i == 4) {
                return page5;
            } else {
                return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            // A recreated activity's pager shows the pages it restored: they replace the kept
            // instances, so startAnim still acts on the fragments shown.
            Object page = super.instantiateItem(container, i);
            if (i == 0) {
                page1 = (WizardPage1) page;
            } else if (i == 1) {
                page2 = (WizardPage2) page;
            } else if (i == 2) {
                page3 = (WizardPage3) page;
            } else if (i == 3) {
                page4 = (WizardPage4) page;
            } else if (i == 4) {
                page5 = (WizardPage5) page;
            }
            return page;
        }

        @Override
        public int getCount() {
            // Must match the branches in getItem and instantiateItem and the page fields above.
            return 5;
        }
    }
}
