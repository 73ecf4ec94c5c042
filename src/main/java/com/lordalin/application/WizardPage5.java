package com.lordalin.application;

/**
 * Last wizard page: setup is done, and its button closes the wizard.
 */
public class WizardPage5 extends WizardPage4 {

    @Override
    protected int getLayout() {
        return R.layout.wizard_page_5;
    }
}
