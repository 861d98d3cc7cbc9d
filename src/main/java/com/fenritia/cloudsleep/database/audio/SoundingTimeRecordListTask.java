/*
 * Wraps a SoundingTimeRecordDao_Impl, a list and a kind number so that one batch operation can be
 * passed to DBUtil as a single-argument function, and invoke picks the operation by that kind.
 */
package com.fenritia.cloudsleep.database.audio;

import androidx.sqlite.SQLiteConnection;

import kotlin.coroutines.Continuation;
import functions.BindingInflater;

import java.util.List;

public final class SoundingTimeRecordListTask
		implements
			BindingInflater {

	/**
	 * Kind 0 inserts, 1 upserts with the argument cast to a Continuation, and 2 updates. Any other
	 * value deletes the list, and SoundingTimeRecordDao_Impl passes 3 to reach that branch.
	 */
	public final int $logProxyKind;
	public final SoundingTimeRecordDao_Impl dao;
	public final List list;

	public SoundingTimeRecordListTask(
			SoundingTimeRecordDao_Impl dao,
			List list,
			int logProxyKind) {
		$logProxyKind = logProxyKind;
		this.dao = dao;
		this.list = list;
	}

	// Runs the DAO operation selected by the kind passed to the constructor
	@Override
	public final Object invoke(Object argument) {
		switch ($logProxyKind) {
		case 0:
			return SoundingTimeRecordDao_Impl.runInsertAll(
					dao, list, (SQLiteConnection) argument);
		case 1:
			return SoundingTimeRecordDao_Impl.runUpsertAll(
					dao, list,
					(Continuation) argument);
		case 2:
			return SoundingTimeRecordDao_Impl.runUpdateAll(
					dao, list, (SQLiteConnection) argument);
		default:
			break;
		}
		return SoundingTimeRecordDao_Impl.runDeleteAll(dao, list,
				(SQLiteConnection) argument);
	}

}
