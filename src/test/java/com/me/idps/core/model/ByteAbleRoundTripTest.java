/*
 * Serializes models with byteObj, rebuilds them with ByteAble.deByteObj and compares each copy
 * with its original. The comparison uses equals, direct getters or
 * DirectorySyncTokenModel.getDiff, depending on the model. The tests cover a domain model, a sync
 * token with its file and database operation records, an IdpUser whose member-of list must keep
 * its subtypes, an access token and a queue task carrying a token. Two tests do not serialize: one
 * checks that IdpObj equality and hashCode agree, the other that built models keep their lists
 * while their builders are changed.
 */
package com.me.idps.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.queue.model.DmjQueueTaskModel;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.model.obj.IdpGroup;
import com.me.idps.core.model.obj.IdpMemExtnTyp;
import com.me.idps.core.model.obj.IdpObj;
import com.me.idps.core.model.obj.IdpUser;
import com.me.idps.core.oauth.model.meta.OAuthAccessTokenModel;
import com.me.idps.core.queue.IdpQTaskType;
import com.me.idps.core.queue.addb.DisableResTypeSyncModel;
import com.me.idps.core.sync.delta.SyncObjectListModel;
import com.me.idps.core.sync.delta.SyncObjectModel;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ByteAbleRoundTripTest {

    /**
     * The bytes are read back as asType, which may be a supertype such as IdpObj. The concrete
     * subtype must then come from the bytes themselves.
     */
    private static <T extends ByteAble> T roundTrip(ByteAble model, Class<T> asType) throws Exception {
        return ByteAble.deByteObj(model.byteObj().getBytes(), asType);
    }

    private static DomainModel domain() {
        // Every builder field is set, so the equality check covers each one across the round trip.
        return DomainModel.newBuilder().setName("corp.example").setUseSsl(true).setRemarks("main").setClientId(3)
                .setDomainId(11L).setTenantId("tenant-1").setSslPortNo(636).setResourceId(21L).setCustomerId(1L)
                .setFetchStatus(901).setAdDomainName("CORP").setValidationStatus(true).setLastSyncInitiatedAt(1000L)
                .setDomainControllerName("dc1").setLastSuccessfulSyncAt(900L).build();
    }

    @Test
    public void domainModelKeepsEveryField() throws Exception {
        assertEquals(domain(), roundTrip(domain(), DomainModel.class));
    }

    @Test
    public void syncTokenModelKeepsOpsSummaryAndDerivedFields() throws Exception {
        // The write runs from 1000 to 1025, so the summary's total write duration read back is 25
        // ms.
        DetailedIdpFileIoModel write = DetailedIdpFileIoModel.newBuilder().setFileSize(100L).setFileOpStart(1000L)
                .setFileOpEnd(1025L).setDataFilePath("/tmp/batch-1").setFileOpType(DetailedIdpFileIoModel.WRITE).build();
        // The request at 1000 and the product operations ending at 3000 match the 2000 total
        // duration asserted after the round trip.
        DirectorySyncTokenModel token = DirectorySyncTokenModel.newBuilder().setStatusId(921).setSyncType(1)
                .setSyncTokenId(7L).setCollationId(8L).setDomainModel(domain()).setSyncRequestedAt(1000L)
                .setAcknowledgedAt(1200L).setDataReceivingCompletedAt(1500L).setTempInsertionCompletedAt(1700L)
                .setCoreSyncEngineOpsStartedAt(2000L).setCoreSyncEngineOpsEndedAt(2600L).setProductOpsEndedAt(3000L)
                .addDetailedIdpFileIoModels(write).build();
        DetailedDbOpsModel.Builder insert = DetailedDbOpsModel.newBuilder().setAffectedRows(3)
                .setDirectorySyncQueryConstant(DirectorySyncQueryConstant.INSERT_INTO_TMP);
        // The builder is kept, and its duration set apart from the chain, so that a second,
        // unserialized entry can be built from it later.
        insert.setDuration(40L);
        // Operations recorded under this phase name are the ones read back through
        // getTempOpsModel.
        token.getPhaseOpsModel("DirectoryTempDataHandler").add(insert.build());

        DirectorySyncTokenModel back = roundTrip(token, DirectorySyncTokenModel.class);

        assertEquals("", DirectorySyncTokenModel.getDiff(token, back));
        assertEquals(Long.valueOf(2000L), back.getTotalDuration());
        assertEquals(token.getSyncTypeStr(), back.getSyncTypeStr());
        assertEquals(token.getCoreSyncEngineOpsEndDurationStr(), back.getCoreSyncEngineOpsEndDurationStr());
        assertEquals(1, back.getSummarizedIdpFileIoModel().getFilesWrittenCount());
        assertEquals(DmjUtil.formatDurationMS(25L), back.getSummarizedIdpFileIoModel().getTotalFilesWriteDurationStr());

        DbPhaseOpsModel tempOps = back.getTempOpsModel();
        DetailedDbOpsModel op = tempOps.getDetailedDbOpsItr().next();
        assertEquals(3, op.getAffectedRows());
        assertEquals(40L, op.getDuration());
        assertEquals(DirectorySyncQueryConstant.INSERT_INTO_TMP, op.getDirectorySyncQueryConstant());
        // An entry rebuilt from bytes reports itself as serialized.
        assertTrue(op.isSerialized());
        // The rebuilt list takes new entries; the rebuilt, already serialized entry is refused.
        tempOps.add(op);
        // Only the new entry is appended. The iterator then shows the rebuilt entry followed by
        // this unserialized one and nothing else.
        tempOps.add(insert.build());
        Iterator<DetailedDbOpsModel> ops = tempOps.getDetailedDbOpsItr();
        ops.next();
        assertFalse(ops.next().isSerialized());
        assertFalse(ops.hasNext());
    }

    @Test
    public void idpUserKeepsMemberOfWithTheirSubtypes() throws Exception {
        // The group is built as a plain IdpObj with type 7, yet it comes back as an IdpGroup. The
        // rebuilt subtype follows the object type, not the class that was built.
        IdpObj group = IdpObj.newBuilder().setGuid("g-1").setName("admins").setObjectType(7).setDbObjId(5L)
                .setDbDomainId(11L).build();
        List<IdpObj> memberOf = new ArrayList<>(Collections.singletonList(group));
        IdpObj user = IdpUser.newBuilder().setUpn("alice@corp.example").setEmail("alice@corp.example")
                .setDisplayName("Alice").setGuid("u-1").setName("alice").setStatus(1).setObjectType(2)
                .setMemberOf(memberOf).setExtnType(IdpMemExtnTyp.ADD).setDbObjId(6L).setDbDomainId(11L).build();

        // Reading the user as IdpObj checks that the bytes still select IdpUser.
        IdpObj back = roundTrip(user, IdpObj.class);

        assertTrue(back instanceof IdpUser);
        assertEquals(user, back);
        assertEquals("alice@corp.example", ((IdpUser) back).getUpn());
        assertEquals("Alice", ((IdpUser) back).getDisplayName());
        assertEquals("alice", back.getName());
        assertEquals(1, back.getStatus());
        assertEquals(IdpMemExtnTyp.ADD, back.getExtnType());
        assertEquals(1, back.getMemberOf().size());
        IdpObj backGroup = back.getMemberOf().get(0);
        assertTrue(backGroup instanceof IdpGroup);
        assertEquals(group, backGroup);
        assertEquals("admins", backGroup.getName());
    }

    @Test
    public void accessTokenAndManagedUserQueriesReadBackAsWritten() throws Exception {
        // The value set with setTokenValue is read back through getAccessToken.
        OAuthAccessTokenModel token = OAuthAccessTokenModel.newBuilder().setTokenValue("at-1").setExpiresAt(5000L).build();
        OAuthAccessTokenModel back = roundTrip(token, OAuthAccessTokenModel.class);
        assertEquals("at-1", back.getAccessToken());
        assertEquals(Long.valueOf(5000L), back.getExpiresAt());

        DetailedDbOpsModel op = DetailedDbOpsModel.newBuilder().setAffectedRows(1)
                .setDirectorySyncQueryConstant(DirectorySyncQueryConstant.UPDATE_MANAGED_USER_MOBILE).build();
        // The query constant survives the trip for a managed-user update as well as for the temp
        // insert.
        assertEquals(DirectorySyncQueryConstant.UPDATE_MANAGED_USER_MOBILE, roundTrip(op, DetailedDbOpsModel.class).getDirectorySyncQueryConstant());
    }

    @Test
    public void equalDirectoryObjectsShareTheirHashCode() {
        // Same guid and domain, but only one has an object id. They are still equal and hash
        // alike, so the set holds a single element.
        IdpObj byGuid = IdpObj.newBuilder().setGuid("u-1").setDbDomainId(11L).build();
        IdpObj byObjId = IdpObj.newBuilder().setGuid("u-1").setDbObjId(6L).setDbDomainId(11L).build();
        assertEquals(byGuid, byObjId);
        assertEquals(byGuid.hashCode(), byObjId.hashCode());
        assertEquals(1, new HashSet<>(Arrays.asList(byGuid, byObjId)).size());
    }

    @Test
    public void builtModelsKeepTheirListsWhileTheirBuildersGoOn() {
        // Adding to the builder after build, or to a toBuilder copy, must leave the built model's
        // list at [2].
        DisableResTypeSyncModel.Builder types = DisableResTypeSyncModel.newBuilder().addDisableResTypes(2);
        DisableResTypeSyncModel built = types.build();
        types.addDisableResTypes(7);
        built.toBuilder().addDisableResTypes(101);
        assertEquals(Collections.singletonList(2), built.getDisableResTypes());

        // getSyncObjectTypes is derived from the resource types of the contained models, so it too
        // stays at [2].
        SyncObjectListModel objects = SyncObjectListModel.newBuilder().addSyncObjectModels(SyncObjectModel.newBuilder().setResourceType(2).build()).build();
        objects.toBuilder().addSyncObjectModels(SyncObjectModel.newBuilder().setResourceType(7).build());
        assertEquals(1, objects.getSyncObjectModels().size());
        assertEquals(Collections.singletonList(2), objects.getSyncObjectTypes());
    }

    @Test
    public void queueTaskCarriesItsTokenModel() throws Exception {
        // The task type is registered with DmjQData before a task of that type is built and read
        // back.
        DmjQData.getInstance().registerQTaskTypes(IdpQTaskType.AD_DB_CLEAR_TOKEN);
        DirectorySyncTokenModel token = DirectorySyncTokenModel.newBuilder().setSyncTokenId(7L).setDomainModel(domain())
                .setSyncRequestedAt(1000L).setProductOpsEndedAt(3000L).build();
        // The IDP task wraps a DmjQueueTaskModel builder that carries the task type, and the round
        // trip must keep both the type and the token.
        IdpQueueTaskModel task = IdpQueueTaskModel.newBuilder(DmjQueueTaskModel.newBuilder()
                .setTaskType(IdpQTaskType.AD_DB_CLEAR_TOKEN)).setDirectorySyncTokenModel(token).build();

        IdpQueueTaskModel back = roundTrip(task, IdpQueueTaskModel.class);

        assertEquals(IdpQTaskType.AD_DB_CLEAR_TOKEN, back.getTaskType());
        assertEquals("", DirectorySyncTokenModel.getDiff(token, back.getDirectorySyncTokenModel()));
        assertEquals(Long.valueOf(2000L), back.getDirectorySyncTokenModel().getTotalDuration());
    }
}
