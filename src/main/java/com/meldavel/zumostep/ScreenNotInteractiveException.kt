/*
 * An IllegalStateException, always with the message "Screen is not interactive".
 */
package com.meldavel.zumostep

class ScreenNotInteractiveException : IllegalStateException("Screen is not interactive")
