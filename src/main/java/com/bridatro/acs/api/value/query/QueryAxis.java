package com.bridatro.acs.api.value.query;

/**
 * Direction of an {@link AxisIdentityQuery} through the identity hierarchy.
 */
public enum QueryAxis
{
    /** the parents of an identity, their parents and so on */
    ancestor
}
