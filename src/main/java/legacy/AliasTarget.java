package legacy;

/**
 * Target of the deprecated {@link compat.LegacyAlias}.
 */
public class AliasTarget
{
}
