/*
 * Holds one directory domain's settings and sync timestamps as an immutable value whose fields are
 * set once from a nested mutable Builder. Changes are made by copying into a Builder with
 * toBuilder, setting values and calling build, so each change yields a new instance.
 * reComputeVitals fills in missing identifying fields (name, client, customer, domain and tenant
 * ids) through DMDomainDataHandler lookups. areVitalsInvalid checks that those fields are present,
 * and areVitalsEqual compares them between two models.
 */
package com.me.idps.core.model;

import com.adventnet.persistence.DataAccessException;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IDPconstants;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.util.IdpsUtil;

import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Model with immutability.
 */
public final class DomainModel implements ByteAble
{
	/**
	 * Every field is final and a nullable boxed type, set once in the constructor, and carries a
	 * distinct ByteSerial id from 1 to 15.
	 */
	@ByteSerial( id = 1 , oneByteInt = true ) private final String name;//nullable
	@ByteSerial( id = 2 ) private final Boolean useSsl;//nullable
	@SuppressWarnings( "unused" ) @ByteSerial( id = 3 ) private final String remarks;//nullable
	@ByteSerial( id = 4 ) private final Integer clientId;//nullable
	@ByteSerial( id = 5 ) private final Long domainId;//nullable
	@ByteSerial( id = 6 , oneByteInt = true ) private final String tenantId;//nullable
	@ByteSerial( id = 7 ) private final Integer sslPortNo;//nullable
	@SuppressWarnings( "unused" ) @ByteSerial( id = 8 ) private final Long resourceId;//nullable
	@ByteSerial( id = 9 ) private final Long customerId;//nullable
	@ByteSerial( id = 10 ) private final Integer fetchStatus;//nullable
	@ByteSerial( id = 11 , oneByteInt = true ) private final String adDomainName;//nullable
	@ByteSerial( id = 12 ) private final Boolean validationStatus;//nullable
	@ByteSerial( id = 13 ) private final Long lastSyncInitiatedAt;//nullable
	@ByteSerial( id = 14 , oneByteInt = true ) private final String domainControllerName;//nullable
	@ByteSerial( id = 15 ) private final Long lastSuccessfulSyncAt;//nullable
	/**
	 * Computed once in the constructor; this is valid because no field can change afterwards.
	 */
	private final int hashcode;

	/**
	 * A null builder, which only the no-argument constructor passes, gives every field its
	 * getDefault value, and all of those are null. Remarks are left out of the hash but compared
	 * in equals, so two models that differ only in remarks share a hash yet are unequal.
	 */
	private DomainModel(Builder domainModelBuilder)
	{
		boolean isNull = domainModelBuilder == null;
		name = !isNull ? domainModelBuilder.getName() : getDefaultName();
		useSsl = !isNull ? domainModelBuilder.getUseSsl() : getDefaultUseSsl();
		remarks = !isNull ? domainModelBuilder.getRemarks() : getDefaultRemarks();
		clientId = !isNull ? domainModelBuilder.getClientId() : getDefaultClientId();
		domainId = !isNull ? domainModelBuilder.getDomainId() : getDefaultDomainId();
		tenantId = !isNull ? domainModelBuilder.getTenantId() : getDefaultTenantId();
		sslPortNo = !isNull ? domainModelBuilder.getSslPortNo() : getDefaultSslPortNo();
		resourceId = !isNull ? domainModelBuilder.getResourceId() : getDefaultResourceId();
		customerId = !isNull ? domainModelBuilder.getCustomerId() : getDefaultCustomerId();
		fetchStatus = !isNull ? domainModelBuilder.getFetchStatus() : getDefaultFetchStatus();
		adDomainName = !isNull ? domainModelBuilder.getAdDomainName() : getDefaultAdDomainName();
		validationStatus = !isNull ? domainModelBuilder.getValidationStatus() : getDefaultValidationStatus();
		lastSyncInitiatedAt = !isNull ? domainModelBuilder.getLastSyncInitiatedAt() : getDefaultLastSyncInitiatedAt();
		domainControllerName = !isNull ? domainModelBuilder.getDomainControllerName() : getDefaultDomainControllerName();
		lastSuccessfulSyncAt = !isNull ? domainModelBuilder.getLastSuccessfulSyncAt() : getDefaultLastSuccessfulSyncAt();
		// remarks is not part of the hash
		hashcode = DmjUtil.getHashCode(true,
				new Object[]{name, useSsl, clientId, domainId, tenantId, sslPortNo, resourceId, customerId, fetchStatus,
				adDomainName, validationStatus, lastSyncInitiatedAt, domainControllerName, lastSuccessfulSyncAt});
	}

	/**
	 * Yields a model with every field null by handing a null builder to the main constructor.
	 */
	@SuppressWarnings("unused")
	private DomainModel()
	{
		this(null);
	}

	public static Builder newBuilder()
	{
		return new Builder(null);
	}

	/**
	 * The returned builder starts with all fifteen values of this model, remarks included; this
	 * model itself is never altered.
	 */
	public Builder toBuilder()
	{
		return new Builder(this);
	}

	/**
	 * Returns a new model with missing identifying fields looked up, or this same instance when no
	 * branch applies; lookup failures surface as DataAccessException. For example, domainId 5 with
	 * customerId null takes the first branch. That branch copies name, clientId, tenantId and
	 * customerId from the stored domain 5 and keeps every other field.
	 */
	public DomainModel reComputeVitals() throws DataAccessException
	{
		Builder domainModelBuilder = toBuilder();
		// The branches are tested in order, so the third is reached only after the second has been
		// ruled out.
		if ((domainId != null) && ((customerId == null) || IdpsUtil.isStringEmpty(name) || clientId == null))
		{
			DomainModel dm = DMDomainDataHandler.getVitalsDmDomainById(domainId);
			return domainModelBuilder.setName(dm.getName()).setClientId(dm.getClientId()).setTenantId(dm.getTenantId()).setCustomerId(dm.getCustomerId()).build();
		}
		else if (!IdpsUtil.isStringEmpty(name) && (customerId != null) && (clientId != null) && (domainId == null))
		{
			// Reached when name, customerId and clientId are known and domainId is missing; only
			// tenantId and domainId are taken from the result.
			DomainModel dm = DMDomainDataHandler.getDmDomainProps(name, customerId, clientId);
			return domainModelBuilder.setTenantId(dm.getTenantId()).setDomainId(dm.getDomainId()).build();
		}
		else if (!IdpsUtil.isStringEmpty(name) && (customerId != null) && (domainId == null))
		{
			// Reached when name and customerId are known and domainId is missing; clientId must be
			// null here, or the previous branch would have fired. The Properties values under
			// DOMAIN_ID and TENANT_ID are cast to Long and String.
			Properties dmDomainProps = DMDomainDataHandler.getDomainProps(name, customerId);
			return domainModelBuilder.setDomainId((Long) dmDomainProps.get("DOMAIN_ID")).setTenantId((String) dmDomainProps.get("TENANT_ID")).build();
		}
		// Reached when domainId and all three of name, customerId and clientId are set, or when
		// domainId is null and name is empty or customerId is null.
		return this;
	}

	/**
	 * Compares only name, domainId, clientId and customerId, leaving tenantId and everything else
	 * out. This model's four values must be non-null, since equals is called on them directly. The
	 * other model's values may be null, which makes the result false.
	 */
	public boolean areVitalsEqual(DomainModel domainModel)
	{
		if (domainModel != null)
		{
			return getName().equals(domainModel.getName())
					&& getDomainId().equals(domainModel.getDomainId())
					&& getClientId().equals(domainModel.getClientId())
					&& getCustomerId().equals(domainModel.getCustomerId());
		}
		return false;
	}

	/**
	 * A mutable holder that can be reused: each build call creates a separate model from whatever
	 * values are set at that moment.
	 */
	public static final class Builder
	{
		private String name;
		private Boolean useSsl;
		private String remarks;
		private Integer clientId;
		private Long domainId;
		private String tenantId;
		private Integer sslPortNo;
		private Long resourceId;
		private Long customerId;
		private Integer fetchStatus;
		private String adDomainName;
		private Boolean validationStatus;
		private Long lastSyncInitiatedAt;
		private String domainControllerName;
		private Long lastSuccessfulSyncAt;

		/**
		 * A null model gives every field its default of null, as newBuilder does; otherwise every
		 * value is copied from the model.
		 */
		private Builder(DomainModel domainModel)
		{
			boolean isNull = domainModel == null;
			this.name = !isNull ? domainModel.getName() : getDefaultName();
			this.useSsl = !isNull ? domainModel.getUseSsl() : getDefaultUseSsl();
			this.remarks = !isNull ? domainModel.getRemarks() : getDefaultRemarks();
			this.clientId = !isNull ? domainModel.getClientId() : getDefaultClientId();
			this.domainId = !isNull ? domainModel.getDomainId() : getDefaultDomainId();
			this.tenantId = !isNull ? domainModel.getTenantId() : getDefaultTenantId();
			this.sslPortNo = !isNull ? domainModel.getSslPortNo() : getDefaultSslPortNo();
			this.resourceId = !isNull ? domainModel.getResourceId() : getDefaultResourceId();
			this.customerId = !isNull ? domainModel.getCustomerId() : getDefaultCustomerId();
			this.fetchStatus = !isNull ? domainModel.getFetchStatus() : getDefaultFetchStatus();
			this.adDomainName = !isNull ? domainModel.getAdDomainName() : getDefaultAdDomainName();
			this.validationStatus = !isNull ? domainModel.getValidationStatus() : getDefaultValidationStatus();
			this.lastSyncInitiatedAt = !isNull ? domainModel.getLastSyncInitiatedAt() : getDefaultLastSyncInitiatedAt();
			this.domainControllerName = !isNull ? domainModel.getDomainControllerName() : getDefaultDomainControllerName();
			this.lastSuccessfulSyncAt = !isNull ? domainModel.getLastSuccessfulSyncAt() : getDefaultLastSuccessfulSyncAt();
		}

		private String getName()
		{
			return name;
		}
		public Builder setName(String name)
		{
			this.name = name;
			return this;
		}

		private Boolean getUseSsl()
		{
			return useSsl;
		}
		/**
		 * Takes a primitive, so once a value is set this setter cannot put null back.
		 */
		public Builder setUseSsl(boolean useSsl)
		{
			this.useSsl = useSsl;
			return this;
		}

		private String getRemarks()
		{
			return remarks;
		}
		public Builder setRemarks(String remarks)
		{
			this.remarks = remarks;
			return this;
		}

		private Integer getClientId()
		{
			return clientId;
		}
		public Builder setClientId(Integer clientId)
		{
			this.clientId = clientId;
			return this;
		}

		private Long getDomainId()
		{
			return domainId;
		}
		public Builder setDomainId(Long domainId)
		{
			this.domainId = domainId;
			return this;
		}

		private String getTenantId()
		{
			return tenantId;
		}
		public Builder setTenantId(String tenantId)
		{
			this.tenantId = tenantId;
			return this;
		}

		private Integer getSslPortNo()
		{
			return sslPortNo;
		}
		public Builder setSslPortNo(Integer sslPortNo)
		{
			this.sslPortNo = sslPortNo;
			return this;
		}

		private Long getResourceId()
		{
			return resourceId;
		}
		public Builder setResourceId(Long resourceId)
		{
			this.resourceId = resourceId;
			return this;
		}

		private Long getCustomerId()
		{
			return customerId;
		}
		public Builder setCustomerId(Long customerId)
		{
			this.customerId = customerId;
			return this;
		}

		private Integer getFetchStatus()
		{
			return fetchStatus;
		}
		public Builder setFetchStatus(Integer fetchStatus)
		{
			this.fetchStatus = fetchStatus;
			return this;
		}

		private String getAdDomainName()
		{
			return adDomainName;
		}
		public Builder setAdDomainName(String adDomainName)
		{
			this.adDomainName = adDomainName;
			return this;
		}

		private Boolean getValidationStatus()
		{
			return validationStatus;
		}
		/**
		 * As with setUseSsl, this primitive setter cannot restore null.
		 */
		public Builder setValidationStatus(boolean validationStatus)
		{
			this.validationStatus = validationStatus;
			return this;
		}

		private Long getLastSyncInitiatedAt()
		{
			return lastSyncInitiatedAt;
		}
		public Builder setLastSyncInitiatedAt(Long lastSyncInitiatedAt)
		{
			this.lastSyncInitiatedAt = lastSyncInitiatedAt;
			return this;
		}

		private String getDomainControllerName()
		{
			return domainControllerName;
		}
		public Builder setDomainControllerName(String domainControllerName)
		{
			this.domainControllerName = domainControllerName;
			return this;
		}

		private Long getLastSuccessfulSyncAt()
		{
			return lastSuccessfulSyncAt;
		}
		public Builder setLastSuccessfulSyncAt(Long lastSuccessfulSyncAt)
		{
			this.lastSuccessfulSyncAt = lastSuccessfulSyncAt;
			return this;
		}


		public DomainModel build()
		{
			return new DomainModel(this);
		}
	}

	/**
	 * Uses IDPSlogger.ASYNCH as the logger for the warning.
	 */
	public boolean areVitalsInvalid()
	{
		return areVitalsInvalid(IDPSlogger.ASYNCH);
	}

	public boolean areVitalsInvalid(Logger loggerForQueue)
	{
		// Starts as true so that, if evaluating the condition throws, the finally block still logs
		// the warning before the exception propagates.
		boolean areVitalsInvalid = true;
		try
		{
			// The null check on clientId comes first, so intValue is reached only with a non-null
			// clientId. A null tenantId makes the vitals invalid only for the three directory
			// client ids named here.
			areVitalsInvalid = (domainId == null) || (clientId == null) || (customerId == null) || IdpsUtil.isStringEmpty(name)
					|| (tenantId == null && (clientId.intValue() == IDPconstants.OKTA_DIRECTORY || clientId.intValue() == IDPconstants.GSUITE_DIRECTORY || clientId.intValue() == IDPconstants.STANDALONE_AZURE_AD));
		}
		finally
		{
			if (areVitalsInvalid)
			{
				// loggerForQueue must be non-null whenever the result is true.
				loggerForQueue.log(Level.WARNING, "vitals are invalid");
			}
		}
		return areVitalsInvalid;
	}

	public String getName()
	{
		return name;
	}
	public Boolean getUseSsl()
	{
		return useSsl;
	}
	public String getRemarks()
	{
		return remarks;
	}
	public Integer getClientId()
	{
		return clientId;
	}
	public Long getDomainId()
	{
		return domainId;
	}
	public String getTenantId()
	{
		return tenantId;
	}
	public Integer getSslPortNo()
	{
		return sslPortNo;
	}
	public Long getResourceId()
	{
		return resourceId;
	}
	public Long getCustomerId()
	{
		return customerId;
	}
	public Integer getFetchStatus()
	{
		return fetchStatus;
	}
	public String getAdDomainName()
	{
		return adDomainName;
	}
	public Boolean getValidationStatus()
	{
		return validationStatus;
	}
	public Long getLastSyncInitiatedAt()
	{
		return lastSyncInitiatedAt;
	}
	public String getDomainControllerName()
	{
		return domainControllerName;
	}
	public Long getLastSuccessfulSyncAt()
	{
		return lastSuccessfulSyncAt;
	}

	/**
	 * Compares all fifteen fields with Objects.equals, so two nulls count as equal; the cached
	 * hashcode is not compared.
	 */
	@Override
	public boolean equals(Object domainModel)
	{
		if (this == domainModel)
		{
			return true;
		}
		if (domainModel instanceof DomainModel)
		{
			DomainModel domainModelObj = (DomainModel) domainModel;
			return (Objects.equals(name, domainModelObj.name)
					&& Objects.equals(useSsl, domainModelObj.useSsl)
					&& Objects.equals(remarks, domainModelObj.remarks)
					&& Objects.equals(clientId, domainModelObj.clientId)
					&& Objects.equals(domainId, domainModelObj.domainId)
					&& Objects.equals(tenantId, domainModelObj.tenantId)
					&& Objects.equals(sslPortNo, domainModelObj.sslPortNo)
					&& Objects.equals(resourceId, domainModelObj.resourceId)
					&& Objects.equals(customerId, domainModelObj.customerId)
					&& Objects.equals(fetchStatus, domainModelObj.fetchStatus)
					&& Objects.equals(adDomainName, domainModelObj.adDomainName)
					&& Objects.equals(validationStatus, domainModelObj.validationStatus)
					&& Objects.equals(lastSyncInitiatedAt, domainModelObj.lastSyncInitiatedAt)
					&& Objects.equals(domainControllerName, domainModelObj.domainControllerName)
					&& Objects.equals(lastSuccessfulSyncAt, domainModelObj.lastSuccessfulSyncAt));
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Returns the value fixed at construction instead of recomputing it.
		return hashcode;
	}

	@Override
	public String toString()
	{
		// Renders the toJson output as pretty-printed JSON.
		return IdpsUtil.getPrettyJSON(this.toJson());
	}

	public boolean serializeNulls()
	{
		return false;
	}

	/**
	 * The getDefault methods feed both the model constructor and the Builder constructor, so
	 * changing one default changes both starting points.
	 */
	private static String getDefaultName()
	{
		return null;
	}

	private static Boolean getDefaultUseSsl()
	{
		return null;
	}

	private static String getDefaultRemarks()
	{
		return null;
	}

	private static Integer getDefaultClientId()
	{
		return null;
	}

	private static Long getDefaultDomainId()
	{
		return null;
	}

	private static String getDefaultTenantId()
	{
		return null;
	}

	private static Integer getDefaultSslPortNo()
	{
		return null;
	}

	private static Long getDefaultResourceId()
	{
		return null;
	}

	private static Long getDefaultCustomerId()
	{
		return null;
	}

	private static Integer getDefaultFetchStatus()
	{
		return null;
	}

	private static String getDefaultAdDomainName()
	{
		return null;
	}

	private static Boolean getDefaultValidationStatus()
	{
		return null;
	}

	private static Long getDefaultLastSyncInitiatedAt()
	{
		return null;
	}

	private static String getDefaultDomainControllerName()
	{
		return null;
	}

	private static Long getDefaultLastSuccessfulSyncAt()
	{
		return null;
	}
}
