/*
 * Declares an empty class with no fields or methods.
 */
package com.mi.suliao.business.utils;

public class AnalyticsHelper {
}
