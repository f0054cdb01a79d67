package com.rensavo.fmz;

import com.pritatix.sdk.PritatixApplication;

/**
 * Adds nothing of its own; all application setup comes from PritatixApplication.
 */
public class FMZApplication extends PritatixApplication {

}
