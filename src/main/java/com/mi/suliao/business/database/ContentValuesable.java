package com.mi.suliao.business.database;

import android.content.ContentValues;

/**
 * A row object that can be written by a DAO: toContentValues gives the values of its columns.
 */
public interface ContentValuesable {
    ContentValues toContentValues();
}
