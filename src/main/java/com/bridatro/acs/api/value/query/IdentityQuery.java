package com.bridatro.acs.api.value.query;

import java.io.Serializable;

/**
 * A query for identities, passed to
 * {@link com.bridatro.acs.api.IdentityService#query(IdentityQuery)}. The
 * kinds are {@link SimpleIdentityQuery} (by example),
 * {@link AuthenticationQuery} (by login template), the
 * {@link CredentialQuery} kinds (by credential), {@link AxisIdentityQuery}
 * (along the hierarchy) and {@link CompoundIdentityQuery} (a combination of
 * other queries). A query holds data only; the service evaluates it.
 */
public abstract class IdentityQuery implements Serializable
{
    private static final long serialVersionUID = 1L;
}
