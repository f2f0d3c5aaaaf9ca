package compat;

import legacy.AliasTarget;

/**
 * Deprecated alias of {@link AliasTarget}.
 */
@Deprecated
public class LegacyAlias
	extends AliasTarget
{
}
