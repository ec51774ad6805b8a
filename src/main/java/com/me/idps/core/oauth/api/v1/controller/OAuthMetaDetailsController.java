/*
 * Serves the customer's OAuth client settings and stored tokens over JSON. Every endpoint first
 * resolves the customer from the request, and each database query is limited to that customer.
 * Reads join each OauthMetadata row to its OAuthMetaPurposeRel row to get the domain id. The POST
 * endpoint looks up the customer's client with the same domain type and domain id: if none exists
 * it inserts a metadata row and a relation row, otherwise it updates the metadata row. Client
 * secrets are encrypted before they are stored, and no endpoint returns secrets or token values.
 */
package com.me.idps.core.oauth.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.BaseController;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.util.JerseyUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.model.meta.OAuthMetaInfoListModel;
import com.me.idps.core.oauth.model.meta.OAuthMetaInfoModel;
import com.me.idps.core.oauth.model.meta.OAuthTokenListModel;
import com.me.idps.core.oauth.model.meta.OAuthTokenModel;
import com.me.idps.core.util.IdpsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The customer's OAuth clients (OauthMetadata with OAuthMetaPurposeRel), one per domain type, and
 * the tokens stored for its domains. Secrets and token values are never returned.
 */
@Path("oauth/meta")
@Produces(MediaType.APPLICATION_JSON)
public class OAuthMetaDetailsController extends BaseController {

    /**
     * Binds the query parameters to a BaseAPIModel and fills in the customer and user from the
     * request context. A request with no customer fails as unauthenticated before any query runs,
     * so no endpoint reaches the database without a customer id.
     */
    private static Long getCustomerId(ContainerRequestContext requestContext, UriInfo uriInfo) {
        BaseAPIModel bam = (BaseAPIModel) JerseyUtil.extractQueryParams(uriInfo, BaseAPIModel.class);
        bam.setCustomerUserDetails(requestContext);
        if (bam.getCustomerId() == null) {
            throw new DmjAPIException(DmjCoreErr.getInstance().unauthenticated);
        }
        return bam.getCustomerId();
    }

    /**
     * The inner join keeps only metadata rows that have a relation row for this customer. Columns
     * of both tables are selected, so the returned DataObject holds both row sets; callers look up
     * relation rows there. OAUTH_CLIENT_SECRET is not selected, so rows read here never carry it.
     * addOauthMetaInfo adds conditions to this base criteria.
     */
    private static SelectQuery getMetaQuery(Long customerId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OauthMetadata"));
        selectQuery.addJoin(new Join("OauthMetadata", "OAuthMetaPurposeRel", new String[]{"OAUTH_METADATA_ID"}, new String[]{"OAUTH_METADATA_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("OAuthMetaPurposeRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("OauthMetadata", "OAUTH_METADATA_ID"));
        selectQuery.addSelectColumn(Column.getColumn("OauthMetadata", "OAUTH_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("OauthMetadata", "OAUTH_CLIENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("OAuthMetaPurposeRel", "OAUTH_METADATA_ID"));
        selectQuery.addSelectColumn(Column.getColumn("OAuthMetaPurposeRel", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("OAuthMetaPurposeRel", "DOMAIN_ID"));
        return selectQuery;
    }

    /**
     * The domain id comes from the relation row; with no relation row the model's domain id stays
     * null, and NON_NULL serialization leaves domain_id out.
     */
    private static OAuthMetaInfoModel toModel(Row metaRow, Row relRow) {
        OAuthMetaInfoModel model = new OAuthMetaInfoModel();
        model.setOauthMetadataId((Long) metaRow.get("OAUTH_METADATA_ID"));
        model.setDomainType((Integer) metaRow.get("OAUTH_TYPE"));
        model.setClientId((String) metaRow.get("OAUTH_CLIENT_ID"));
        model.setDomainId(relRow == null ? null : (Long) relRow.get("DOMAIN_ID"));
        return model;
    }

    @GET
    public OAuthMetaInfoListModel getOauthMetaInfos(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo) throws Exception {
        // A customer with no clients gets an empty list rather than an error, because
        // containsTable is false for an empty result.
        DataObject dobj = IdpsUtil.getPersistenceLite().get(getMetaQuery(getCustomerId(requestContext, uriInfo)));
        List<OAuthMetaInfoModel> models = new ArrayList<>();
        if (dobj.containsTable("OauthMetadata")) {
            Iterator<Row> metaRows = dobj.getRows("OauthMetadata");
            while (metaRows.hasNext()) {
                Row metaRow = metaRows.next();
                // The relation row is matched by metadata id inside the already-fetched
                // DataObject, so there is no extra query per row.
                models.add(toModel(metaRow, dobj.getRow("OAuthMetaPurposeRel",
                        new Criteria(Column.getColumn("OAuthMetaPurposeRel", "OAUTH_METADATA_ID"), metaRow.get("OAUTH_METADATA_ID"), QueryConstants.EQUAL))));
            }
        }
        OAuthMetaInfoListModel listModel = new OAuthMetaInfoListModel();
        listModel.setOauthMetaInfos(models);
        return listModel;
    }

    /**
     * Stores the client of a domain type that has an OAuth provider, replacing the customer's
     * earlier client of that type (and domain, when one is given).
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addOauthMetaInfo(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo, OAuthMetaInfoModel metaInfo) throws Exception {
        // The customer is resolved before the body is validated, so a request with no customer
        // fails as unauthenticated even when its body is also invalid.
        Long customerId = getCustomerId(requestContext, uriInfo);
        // The domain type must have an OAuth implementation from the factory, and the client id
        // and secret must be non-empty. The domain id may be left out.
        if (metaInfo == null || metaInfo.getDomainType() == null || IdpsFactoryProvider.getOauthImpl(metaInfo.getDomainType()) == null
                || IdpsUtil.isStringEmpty(metaInfo.getClientId()) || IdpsUtil.isStringEmpty(metaInfo.getClientSecret())) {
            throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
        }
        SelectQuery selectQuery = getMetaQuery(customerId);
        // The customer criteria is narrowed with AND to the requested domain type and domain id,
        // so at most the client for that combination is found and replaced.
        selectQuery.setCriteria(selectQuery.getCriteria()
                .and(new Criteria(Column.getColumn("OauthMetadata", "OAUTH_TYPE"), metaInfo.getDomainType(), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("OAuthMetaPurposeRel", "DOMAIN_ID"), metaInfo.getDomainId(), QueryConstants.EQUAL)));
        DataObject dobj = IdpsUtil.getPersistenceLite().get(selectQuery);
        // No matching metadata row means insert; otherwise the first match is updated in place.
        boolean isNew = !dobj.containsTable("OauthMetadata");
        Row metaRow = isNew ? new Row("OauthMetadata") : dobj.getFirstRow("OauthMetadata");
        metaRow.set("OAUTH_TYPE", metaInfo.getDomainType());
        metaRow.set("OAUTH_CLIENT_ID", metaInfo.getClientId());
        // The secret is stored only in encrypted form. It is rewritten on updates too, so every
        // POST must send the secret, even when only the client id changes.
        metaRow.set("OAUTH_CLIENT_SECRET", IdpsFactoryProvider.getIdpsProdEnvAPI().getEncryptedVal(metaInfo.getClientSecret(), 8));
        if (isNew) {
            dobj = IdpsUtil.getPersistenceLite().constructDataObject();
            dobj.addRow(metaRow);
            IdpsUtil.getPersistenceLite().add(dobj);
            Row relRow = new Row("OAuthMetaPurposeRel");
            // The relation row takes its OAUTH_METADATA_ID from metaRow only after the metadata
            // row has been added, so the two adds must stay in this order.
            relRow.set("OAUTH_METADATA_ID", metaRow.get("OAUTH_METADATA_ID"));
            relRow.set("CUSTOMER_ID", customerId);
            relRow.set("DOMAIN_ID", metaInfo.getDomainId());
            DataObject relDO = IdpsUtil.getPersistenceLite().constructDataObject();
            relDO.addRow(relRow);
            IdpsUtil.getPersistenceLite().add(relDO);
        } else {
            // Only the metadata row changes. The relation row already matched this customer, type
            // and domain, so it is left as is.
            dobj.updateRow(metaRow);
            IdpsUtil.getPersistenceLite().update(dobj);
        }
        // The audit entry records only the type, the action and the customer, never the client id
        // or secret.
        IDPSlogger.AUDIT.log(Level.INFO, "oauth client of type {0} {1} for customer {2}", new Object[]{metaInfo.getDomainType(), isNew ? "added" : "updated", customerId});
        metaInfo.setOauthMetadataId((Long) metaRow.get("OAUTH_METADATA_ID"));
        // Returns 201 for an insert and 200 for an update. The echoed body carries the new id, but
        // its client_secret is write-only and is not serialized.
        return Response.status(isNew ? Response.Status.CREATED : Response.Status.OK).entity(metaInfo).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    @GET
    @Path("tokens")
    public OAuthTokenListModel getOauthTokens(@Context ContainerRequestContext requestContext, @Context UriInfo uriInfo) throws Exception {
        // Tokens are filtered directly on their own CUSTOMER_ID column, with no join to the client
        // settings.
        DataObject dobj = IdpsUtil.getPersistenceLite().get("OAuthTokens",
                new Criteria(Column.getColumn("OAuthTokens", "CUSTOMER_ID"), getCustomerId(requestContext, uriInfo), QueryConstants.EQUAL));
        List<OAuthTokenModel> models = new ArrayList<>();
        if (dobj.containsTable("OAuthTokens")) {
            Iterator<Row> tokenRows = dobj.getRows("OAuthTokens");
            while (tokenRows.hasNext()) {
                Row tokenRow = tokenRows.next();
                OAuthTokenModel model = new OAuthTokenModel();
                // Only metadata is copied (id, domain, type, expiry, scope); no column with the
                // token value is read into the model.
                model.setOauthTokenId((Long) tokenRow.get("OAUTH_TOKEN_ID"));
                model.setDomainId((Long) tokenRow.get("DOMAIN_ID"));
                model.setTokenType((Integer) tokenRow.get("TOKEN_TYPE"));
                model.setExpiresAt((Long) tokenRow.get("EXPIRES_AT"));
                model.setScope((String) tokenRow.get("SCOPE"));
                models.add(model);
            }
        }
        OAuthTokenListModel listModel = new OAuthTokenListModel();
        listModel.setOauthTokens(models);
        return listModel;
    }
}
