package com.mi.suliao.business.database;

import java.util.HashSet;

/**
 * Told after a DAO has written its table. type is the kind of write (2 update, 3 delete, 4 bulk
 * insert); changedIdSet names the changed rows where the DAO knows them, else it is null.
 */
public interface DatabaseDataChangeListener {
    void onDatabaseDataChanged(int type, HashSet<String> changedIdSet);
}
