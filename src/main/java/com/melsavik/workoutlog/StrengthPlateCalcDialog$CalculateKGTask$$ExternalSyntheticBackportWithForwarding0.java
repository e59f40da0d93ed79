/*
 * Empty final class that declares no members.
 */
package com.melsavik.workoutlog;

public final class StrengthPlateCalcDialog$CalculateKGTask$$ExternalSyntheticBackportWithForwarding0 {}
