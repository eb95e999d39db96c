/*
 * Exposes a compile-time constant; hasConstant is true when constantValue returns non-null.
 */
package unnamed;

import java.lang.constant.Constable;

/** 定数値を参照する式ユーティリティ. */
public interface ConstantValued {
	Constable constantValue();

	default boolean hasConstant() {
		return constantValue() != null;
	}
}
