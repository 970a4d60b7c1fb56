/*
 * Declares no members, so the class holds no state or behavior.
 */
package com.valdario.nextlimit;

public final class NextLimitApplication_ComponentTreeDeps {
}
