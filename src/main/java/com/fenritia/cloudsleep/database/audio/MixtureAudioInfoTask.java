/*
 * Wraps a MixAudioInfoDatabase_MixAudioInfoDao_Impl, one MixtureAudioInfo and a kind number so
 * that a single-row operation can be passed around as a single-argument function, and invoke picks
 * the operation by that kind.
 */
package com.fenritia.cloudsleep.database.audio;

import androidx.sqlite.SQLiteConnection;

import com.fenritia.cloudsleep.models.MixtureAudioInfo;

import kotlin.coroutines.Continuation;
import functions.BindingInflater;

public final class MixtureAudioInfoTask implements BindingInflater {

	/**
	 * Kind 0 inserts, 1 inserts while ignoring conflicts, 2 deletes and 3 updates, each with a
	 * SQLiteConnection argument. Any other value upserts and casts the argument to a Continuation.
	 * Upsert is kind 0 in MixAudioTask but is the fallback here.
	 */
	public final int $logProxyKind;
	public final MixAudioInfoDatabase_MixAudioInfoDao_Impl dao;
	public final MixtureAudioInfo info;

	public MixtureAudioInfoTask(
			MixAudioInfoDatabase_MixAudioInfoDao_Impl dao,
			MixtureAudioInfo info, int logProxyKind) {
		$logProxyKind = logProxyKind;
		this.dao = dao;
		this.info = info;
	}

	// Runs the DAO operation selected by the kind passed to the constructor
	@Override
	public final Object invoke(Object argument) {
		switch ($logProxyKind) {
		case 0:
			return MixAudioInfoDatabase_MixAudioInfoDao_Impl.runInsert(
					dao, info, (SQLiteConnection) argument);
		case 1:
			return MixAudioInfoDatabase_MixAudioInfoDao_Impl.runInsertIgnore(
					dao, info, (SQLiteConnection) argument);
		case 2:
			return MixAudioInfoDatabase_MixAudioInfoDao_Impl.runDelete(
					dao, info, (SQLiteConnection) argument);
		case 3:
			return MixAudioInfoDatabase_MixAudioInfoDao_Impl.runUpdate(
					dao, info, (SQLiteConnection) argument);
		default:
			break;
		}
		return MixAudioInfoDatabase_MixAudioInfoDao_Impl.runUpsert(
				dao, info, (Continuation) argument);
	}

}
