/*
 * Maps CommonDialog.DialogPosition ordinals to switch case numbers: CENTER to 1, BOTTOM to 2,
 * other constants to 0. Each NoSuchFieldError catch lets the table still build if a constant is
 * gone at run time.
 */
package com.fenritia.cloudsleep.dialog;

public abstract class DialogPositionSwitchMap {
	public static final int[] $SwitchMap$com$fenritia$cloudsleep$dialog$CommonDialog$DialogPosition;

	static {
		int[] array = new int[CommonDialog.DialogPosition.values().length];

		try {
			array[CommonDialog.DialogPosition.CENTER.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			array[CommonDialog.DialogPosition.BOTTOM.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		$SwitchMap$com$fenritia$cloudsleep$dialog$CommonDialog$DialogPosition = array;
	}
}
