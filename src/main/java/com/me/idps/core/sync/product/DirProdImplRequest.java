package com.me.idps.core.sync.product;

import com.me.idps.core.model.DomainModel;
import com.me.idps.core.sync.events.IdpEventConstants;

/**
 * One event for the product implementations; which fields are set depends on the event.
 */
public class DirProdImplRequest {

    public IdpEventConstants eventType;
    public DomainModel domainModel;
    public Object[] args;
    public Long aaaUserID;
    public String userName;
}
