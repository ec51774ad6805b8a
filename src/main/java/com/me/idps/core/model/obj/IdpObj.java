/*
 * Holds an immutable directory object (name, guid, status, group membership, type and database
 * ids) that is built only through the nested Builder, whose build() picks a user, group,
 * people-group or device subtype from objectType. A builder is filled either by its typed setters
 * or by setValue with a numeric attribute id, and getValue reads the same ids back from a built
 * object. getStrictnessConfig and getImpl map each concrete class to a byte id and back, alongside
 * the @ByteSerial field ids used for ByteAble serialization. Equality and hashing rest on
 * dbDomainId plus either guid or dbObjId.
 */
package com.me.idps.core.model.obj;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.util.DirectoryConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IdpObj implements ByteAble
{
	@ByteSerial(id = 1)
	private final String									name;
	@ByteSerial(id = 2)
	private final String									guid;
	@ByteSerial(id = 3)
	private final int										status;
	@ByteSerial(id = 4)
	private final List<IdpObj>								memberOf;
	@ByteSerial(id = 5)
	private final IdpMemExtnTyp								extnType;
	@ByteSerial(id = 6)
	private final int										objectType;
	@ByteSerial(id = 7)
	private final String									department;
	@ByteSerial(id = 8)
	private final String									distinguishedName;
	@ByteSerial(id = 9)
	private final Long										dbObjId;
	@ByteSerial(id = 10)
	private final Long										dbResId;
	@ByteSerial(id = 11)
	private final Long										dbDomainId;
	private final int										hashcode;

	protected IdpObj(IdpObj.Builder builder)
	{
		// A null builder gives every field its default: null for object fields and -1 for status
		// and objectType.
		boolean isBuilderNull = builder == null;
		List<IdpObj> builderMemberOf = !isBuilderNull ? builder.getMemberOf() : null;
		// An already unmodifiable list is kept as is, such as the list of an object passed back
		// through toBuilder and built again unchanged.
		if (DmjUtil.isUnmodifiableCollection(builderMemberOf))
		{
			this.memberOf = builderMemberOf;
		}
		else if (builderMemberOf != null)
		{
			// A copy is wrapped, so later changes to the builder's list do not show through memberOf.
			this.memberOf = Collections.unmodifiableList(new ArrayList<>(builderMemberOf));
		}
		else
		{
			this.memberOf = null;
		}
		this.name = !isBuilderNull ? builder.getName() : getDefaultName();
		this.guid = !isBuilderNull ? builder.getGuid() : getDefaultGuid();
		this.status = !isBuilderNull ? builder.getStatus() : getDefaultStatus();
		this.extnType = !isBuilderNull ? builder.getExtnType() : getDefaultExtnType();
		this.objectType = !isBuilderNull ? builder.getObjectType() : getDefaultObjectType();
		this.department = !isBuilderNull ? builder.getDepartment() : getDefaultDepartment();
		this.distinguishedName = !isBuilderNull ? builder.getDistinguishedName() : getDefaultDistinguishedName();
		this.dbObjId = !isBuilderNull ? builder.getDbObjId() : getDefaultDbObjId();
		this.dbResId = !isBuilderNull ? builder.getDbResId() : getDefaultDbResId();
		this.dbDomainId = !isBuilderNull ? builder.getDbDomainId() : getDefaultDbDomainId();
		// Fields are final, so the hash is computed once here and never changes afterwards. Equal
		// objects share dbDomainId but may differ in guid or dbObjId, so only dbDomainId is hashed.
		this.hashcode = DmjUtil.getHashCode(true, this.dbDomainId);
	}

	/**
	 * Builds an instance that holds only defaults, through the null-builder path of the
	 * constructor above.
	 */
	private IdpObj()
	{
		this(null);
	}

	public static IdpObj.Builder newBuilder()
	{
		// Passing null makes the builder start from defaults, so status and objectType begin at
		// -1.
		return new IdpObj.Builder((IdpObj) null);
	}

	public IdpObj.Builder toBuilder()
	{
		// The new builder starts with this object's values, including its unmodifiable memberOf
		// list, which addMemberOf copies before changing, so this object stays as it was.
		return new IdpObj.Builder(this);
	}

	public static class Builder
	{
		private String									name;
		private String									guid;
		private int										status;
		private List<IdpObj>							memberOf;
		private IdpMemExtnTyp							extnType;
		private int										objectType;
		private String									department;
		private String									distinguishedName;
		private Long									dbObjId;
		private Long									dbResId;
		private Long									dbDomainId;

		/**
		 * Copies every base field from another builder, sharing memberOf by reference rather than
		 * copying it; subtype builders use this to take over a base builder's values.
		 */
		protected Builder(IdpObj.Builder builder)
		{
			boolean isBuilderNull = builder == null;
			this.name = !isBuilderNull ? builder.getName() : IdpObj.getDefaultName();
			this.guid = !isBuilderNull ? builder.getGuid() : IdpObj.getDefaultGuid();
			this.status = !isBuilderNull ? builder.getStatus() : IdpObj.getDefaultStatus();
			this.memberOf = !isBuilderNull ? builder.getMemberOf() : IdpObj.getDefaultMemberOf();
			this.extnType = !isBuilderNull ? builder.getExtnType() : IdpObj.getDefaultExtnType();
			this.objectType = !isBuilderNull ? builder.getObjectType() : IdpObj.getDefaultObjectType();
			this.department = !isBuilderNull ? builder.getDepartment() : IdpObj.getDefaultDepartment();
			this.distinguishedName = !isBuilderNull ? builder.getDistinguishedName() : IdpObj.getDefaultDistinguishedName();
			this.dbObjId = !isBuilderNull ? builder.getDbObjId() : IdpObj.getDefaultDbObjId();
			this.dbResId = !isBuilderNull ? builder.getDbResId() : IdpObj.getDefaultDbResId();
			this.dbDomainId = !isBuilderNull ? builder.getDbDomainId() : IdpObj.getDefaultDbDomainId();
		}

		protected Builder(IdpObj idpObj)
		{
			boolean isIdpObjNull = idpObj == null;
			this.name = !isIdpObjNull ? idpObj.getName() : IdpObj.getDefaultName();
			this.guid = !isIdpObjNull ? idpObj.getGuid() : IdpObj.getDefaultGuid();
			this.status = !isIdpObjNull ? idpObj.getStatus() : IdpObj.getDefaultStatus();
			this.memberOf = !isIdpObjNull ? idpObj.getMemberOf() : IdpObj.getDefaultMemberOf();
			this.extnType = !isIdpObjNull ? idpObj.getExtnType() : IdpObj.getDefaultExtnType();
			this.objectType = !isIdpObjNull ? idpObj.getObjectType() : IdpObj.getDefaultObjectType();
			this.department = !isIdpObjNull ? idpObj.getDepartment() : IdpObj.getDefaultDepartment();
			this.distinguishedName = !isIdpObjNull ? idpObj.getDistinguishedName() : IdpObj.getDefaultDistinguishedName();
			this.dbObjId = !isIdpObjNull ? idpObj.getDbObjId() : IdpObj.getDefaultDbObjId();
			this.dbResId = !isIdpObjNull ? idpObj.getDbResId() : IdpObj.getDefaultDbResId();
			this.dbDomainId = !isIdpObjNull ? idpObj.getDbDomainId() : IdpObj.getDefaultDbDomainId();
		}

		/*
		 * Return the name value
		 */
		public final String getName()
		{
			return this.name;
		}

		/**
		 * Set name value
		 */
		public final IdpObj.Builder setName(final String value)
		{
			this.name = value;
			return this;
		}

		/*
		 * Return the guid value
		 */
		private String getGuid()
		{
			return this.guid;
		}

		/**
		 * Set guid value
		 */
		public final IdpObj.Builder setGuid(final String value)
		{
			this.guid = value;
			return this;
		}

		/*
		 * Return the status value
		 */
		private int getStatus()
		{
			return this.status;
		}

		/**
		 * Set status value
		 */
		public final IdpObj.Builder setStatus(final int value)
		{
			this.status = value;
			return this;
		}

		/*
		 * Return the objectType value
		 */
		private int getObjectType()
		{
			return this.objectType;
		}

		/**
		 * Set objectType value
		 */
		public final IdpObj.Builder setObjectType(final int value)
		{
			this.objectType = value;
			return this;
		}

		/*
		 * Return the department value
		 */
		private String getDepartment()
		{
			return this.department;
		}

		/**
		 * Set department value
		 */
		public final IdpObj.Builder setDepartment(final String value)
		{
			this.department = value;
			return this;
		}

		/*
		 * Return the memberOf value
		 */
		private List<IdpObj> getMemberOf()
		{
			return this.memberOf;
		}

		/**
		 * Add memberOf Value
		 */
		public final IdpObj.Builder addMemberOf(final IdpObj value)
		{
			// A null list is started fresh, and an unmodifiable one, such as one taken from
			// toBuilder, is copied first so add does not throw. A modifiable list given to
			// setMemberOf is appended to in place, so the caller's list changes too.
			if (this.memberOf == null)
			{
				this.memberOf = new ArrayList();
			}
			else if (DmjUtil.isUnmodifiableCollection(this.memberOf))
			{
				this.memberOf = new ArrayList(this.memberOf);
			}
			this.memberOf.add(value);
			return this;
		}

		/**
		 * Set memberOf value
		 */
		public final IdpObj.Builder setMemberOf(final List<IdpObj> value)
		{
			this.memberOf = value;
			return this;
		}

		/*
		 * Return the extnType value
		 */
		private IdpMemExtnTyp getExtnType()
		{
			return this.extnType;
		}

		/**
		 * Set extnType value
		 */
		public final IdpObj.Builder setExtnType(final IdpMemExtnTyp value)
		{
			this.extnType = value;
			return this;
		}

		/*
		 * Return the distinguishedName value
		 */
		private String getDistinguishedName()
		{
			return this.distinguishedName;
		}

		/**
		 * Set distinguishedName value
		 */
		public final IdpObj.Builder setDistinguishedName(final String value)
		{
			this.distinguishedName = value;
			return this;
		}

		/*
		 * Return the dbObjId value
		 */
		private Long getDbObjId()
		{
			return this.dbObjId;
		}

		/**
		 * Set dbObjId value
		 */
		public final IdpObj.Builder setDbObjId(final Long value)
		{
			this.dbObjId = value;
			return this;
		}

		/*
		 * Return the dbResId value
		 */
		private Long getDbResId()
		{
			return this.dbResId;
		}

		/**
		 * Set dbResId value
		 */
		public final IdpObj.Builder setDbResId(final Long value)
		{
			this.dbResId = value;
			return this;
		}

		/*
		 * Return the dbDomainId value
		 */
		private Long getDbDomainId()
		{
			return this.dbDomainId;
		}

		/**
		 * Set dbDomainId value
		 */
		public final IdpObj.Builder setDbDomainId(final Long value)
		{
			this.dbDomainId = value;
			return this;
		}

		/**
		 * Dispatches on objectType: 2 gives IdpUser, 7 gives IdpGroup,
		 * DirectoryConstants.PEOPLEGROUP gives IdpZPeopleGroup, DirectoryConstants.AZURE_DEVICE
		 * gives IdpDevice, and any other value a plain IdpObj. When this builder is already the
		 * matching subtype, its own build() runs; otherwise a subtype builder is made from this
		 * one, copying the base fields while subtype-only fields start at their defaults.
		 */
		public IdpObj build()
		{
			if (this.objectType == 2)
			{
				// Subtype builders override build(), so the cast call runs the subtype's own build
				// instead of coming back here; IdpUser.Builder.build also sets objectType to 2
				// before constructing.
				return this instanceof IdpUser.Builder ? ((IdpUser.Builder) this).build() : new IdpUser.Builder(this).build();
			}
			if (this.objectType == 7)
			{
				return this instanceof IdpGroup.Builder ? ((IdpGroup.Builder) this).build() : new IdpGroup.Builder(this).build();
			}
			if (this.objectType == DirectoryConstants.PEOPLEGROUP)
			{
				return this instanceof IdpZPeopleGroup.Builder ? ((IdpZPeopleGroup.Builder) this).build() : new IdpZPeopleGroup.Builder(this).build();
			}
			if (this.objectType == DirectoryConstants.AZURE_DEVICE)
			{
				return this instanceof IdpDevice.Builder ? ((IdpDevice.Builder) this).build() : new IdpDevice.Builder(this).build();
			}
			return new IdpObj(this);
		}

		/**
		 * Routes a value by numeric attribute id to the matching setter; a null id or an unknown
		 * id leaves the builder unchanged. Ids for user or group fields cast this builder, so they
		 * need an IdpUser.Builder or IdpGroup.Builder, or a ClassCastException is thrown. getValue
		 * reads the same ids, so a new attribute needs an entry in both methods.
		 */
		public Builder setValue(final Long attributeId, final Object value)
		{
			if (attributeId != null)
			{
				if (attributeId == 118l)
				{
					// A null status falls back to -1, the same as the default; a non-null value
					// must be an Integer for the unboxing cast to succeed.
					this.setStatus(value != null ? (int) value : -1);
				}
				else if (attributeId == 2L || attributeId == 104L || attributeId == 107L)
				{
					// Ids 2, 104 and 107 all write the same name field.
					this.setName((String) value);
				}
				else if (attributeId == 106L)
				{
					((IdpUser.Builder) this).setEmail((String) value);
				}
				else if (attributeId == 108L)
				{
					((IdpUser.Builder) this).setLastName((String) value);
				}
				else if (attributeId == 109L)
				{
					((IdpUser.Builder) this).setFirstName((String) value);
				}
				else if (attributeId == 110L)
				{
					((IdpUser.Builder) this).setMiddleName((String) value);
				}
				else if (attributeId == 111L)
				{
					((IdpUser.Builder) this).setDisplayName((String) value);
				}
				else if (attributeId == 112L)
				{
					((IdpUser.Builder) this).setUpn((String) value);
				}
				else if (attributeId == 114L)
				{
					((IdpUser.Builder) this).setMobileNumber((String) value);
				}
				else if (attributeId == 116L)
				{
					((IdpUser.Builder) this).setZdOpAdDomainNetbiosName((String) value);
				}
				else if (attributeId == 117L)
				{
					this.setDistinguishedName((String) value);
				}
				else if (attributeId == 151L)
				{
					this.setDepartment((String) value);
				}
				else if (attributeId == 103L)
				{
					((IdpGroup.Builder) this).setDescription((String) value);
				}
				else if (attributeId == 102L)
				{
					((IdpGroup.Builder) this).setMembers((List<IdpObj>) value);
				}
				else if (attributeId == 101L)
				{
					// Stores the given list by reference; the constructor later wraps a copy of it
					// unless it is already unmodifiable.
					this.setMemberOf((List<IdpObj>) value);
				}
			}
			return this;
		}
	}

	/**
	 * Return the name value
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Return the guid value
	 */
	public String getGuid()
	{
		return this.guid;
	}

	/**
	 * Return the status value
	 */
	public int getStatus()
	{
		return this.status;
	}

	/**
	 * Return the objectType value
	 */
	public int getObjectType()
	{
		return this.objectType;
	}

	/**
	 * Case 7 has an empty block and no return, so it falls through to the PEOPLEGROUP case and
	 * both return 101. Every other objectType, including an unset -1, is returned as it is.
	 */
	public int getResourceType()
	{
		switch (objectType)
		{
			case 7:
			{

			}
			case DirectoryConstants.PEOPLEGROUP:
			{
				return 101;
			}
			default:
			{
				return objectType;
			}
		}
	}

	/**
	 * Return the department value
	 */
	public String getDepartment()
	{
		return this.department;
	}

	/**
	 * Return the memberOf value
	 */
	public List<IdpObj> getMemberOf()
	{
		return this.memberOf;
	}

	/**
	 * Return the extnType value
	 */
	public IdpMemExtnTyp getExtnType()
	{
		return this.extnType;
	}

	/**
	 * Return the distinguishedName value
	 */
	public String getDistinguishedName()
	{
		return this.distinguishedName;
	}

	/**
	 * Return the dbObjId value
	 */
	public Long getDbObjId()
	{
		return this.dbObjId;
	}

	/**
	 * Return the dbResId value
	 */
	public Long getDbResId()
	{
		return this.dbResId;
	}

	/**
	 * Return the dbDomainId value
	 */
	public Long getDbDomainId()
	{
		return this.dbDomainId;
	}

	/**
	 * Reads back the attribute ids that setValue writes: status for 118 comes back boxed as an
	 * Integer, and an unknown id returns null. User and group ids cast this object, so on an
	 * object of another runtime class they throw ClassCastException; for example, id 106 on a
	 * plain IdpObj throws.
	 */
	public Object getValue(final long attributeId)
	{
		if (attributeId == 118l)
		{
			return this.getStatus();
		}
		else if (attributeId == 2L || attributeId == 104L || attributeId == 107L)
		{
			return this.getName();
		}
		else if (attributeId == 106L)
		{
			return ((IdpUser) this).getEmail();
		}
		else if (attributeId == 108L)
		{
			return ((IdpUser) this).getLastName();
		}
		else if (attributeId == 109L)
		{
			return ((IdpUser) this).getFirstName();
		}
		else if (attributeId == 110L)
		{
			return ((IdpUser) this).getMiddleName();
		}
		else if (attributeId == 111L)
		{
			return ((IdpUser) this).getDisplayName();
		}
		else if (attributeId == 112L)
		{
			return ((IdpUser) this).getUpn();
		}
		else if (attributeId == 114L)
		{
			return ((IdpUser) this).getMobileNumber();
		}
		else if (attributeId == 116L)
		{
			return ((IdpUser) this).getZdOpAdDomainNetbiosName();
		}
		else if (attributeId == 151L)
		{
			return this.getDepartment();
		}
		else if (attributeId == 117L)
		{
			return this.getDistinguishedName();
		}
		else if (attributeId == 101L)
		{
			return this.getMemberOf();
		}
		else if (attributeId == 102L)
		{
			return ((IdpGroup) this).getMembers();
		}
		else if (attributeId == 103L)
		{
			return ((IdpGroup) this).getDescription();
		}
		return null;
	}

	public boolean serializeNulls()
	{
		return false;
	}

	/**
	 * Returns a byte id for the exact runtime class, which getImpl turns back into that class; the
	 * clazz argument does not affect the result. Any class not listed, including a further
	 * subclass, gets -1, and the ids here and in getImpl have to stay in step.
	 */
	public byte getStrictnessConfig(Class<? extends ByteAble> clazz)
	{
		if (this.getClass().equals(IdpObj.class))
		{
			return 0;
		}
		if (this.getClass().equals(IdpUser.class))
		{
			return 1;
		}
		if (this.getClass().equals(IdpGroup.class))
		{
			return 2;
		}
		if (this.getClass().equals(IdpDevice.class))
		{
			return 3;
		}
		if (this.getClass().equals(IdpZPeopleGroup.class))
		{
			return 4;
		}
		return -1;
	}

	/**
	 * Reverses getStrictnessConfig: ids 0 to 4 map to the five classes, and any other id returns
	 * null.
	 */
	public static Class<? extends IdpObj> getImpl(byte id)
	{
		if (id == 0)
		{
			return IdpObj.class;
		}
		if (id == 1)
		{
			return IdpUser.class;
		}
		if (id == 2)
		{
			return IdpGroup.class;
		}
		if (id == 3)
		{
			return IdpDevice.class;
		}
		if (id == 4)
		{
			return IdpZPeopleGroup.class;
		}
		return null;
	}

	/**
	 * A null list gives null, while an empty list gives a new empty list. Objects whose guid
	 * DmjUtil.isStringEmpty reports as empty are left out, so the result can be shorter than the
	 * input.
	 */
	public static List<String> getGuidsFromList(final List<IdpObj> idpObjs)
	{
		if (idpObjs != null)
		{
			final List<String> out = new ArrayList();
			if (!idpObjs.isEmpty())
			{
				for (final IdpObj idpObj : idpObjs)
				{
					final String guid = idpObj.getGuid();
					if (!DmjUtil.isStringEmpty(guid))
					{
						out.add(guid);
					}
				}
			}
			return out;
		}
		return null;
	}

	/**
	 * Follows the same rules as getGuidsFromList, but drops the objects whose dbObjId is null.
	 */
	public static List<Long> getObjIdsFromList(final List<IdpObj> idpObjs)
	{
		if (idpObjs != null)
		{
			final List<Long> out = new ArrayList();
			if (!idpObjs.isEmpty())
			{
				for (final IdpObj idpObj : idpObjs)
				{
					final Long objId = idpObj.getDbObjId();
					if (objId != null)
					{
						out.add(objId);
					}
				}
			}
			return out;
		}
		return null;
	}

	@Override
	public final int hashCode()
	{
		// Returns the value cached in the constructor, which depends on dbDomainId alone, so
		// objects that equals treats as equal share it.
		return this.hashcode;
	}

	@Override
	public final boolean equals(final Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (other instanceof IdpObj)
		{
			final IdpObj victim = (IdpObj) other;
			return this.areVitalsEqual(victim);
		}
		return false;
	}

	@Override
	public final String toString()
	{
		return DmjUtil.getPrettyJSON(this.toJson());
	}

	/*
	 * Return the name default value. It can be null.
	 */
	private static String getDefaultName()
	{
		return null;
	}

	/*
	 * Return the guid default value. It can be null.
	 */
	private static String getDefaultGuid()
	{
		return null;
	}

	/*
	 * Return the status default value.
	 */
	private static int getDefaultStatus()
	{
		return -1;
	}

	/*
	 * Return the objectType default value.
	 */
	private static int getDefaultObjectType()
	{
		return -1;
	}

	/*
	 * Return the department default value. It can be null.
	 */
	private static String getDefaultDepartment()
	{
		return null;
	}

	/*
	 * Return the memberOf default value. It can be null.
	 */
	private static List<IdpObj> getDefaultMemberOf()
	{
		return null;
	}

	/*
	 * Return the extnType default value. It can be null.
	 */
	private static IdpMemExtnTyp getDefaultExtnType()
	{
		return null;
	}

	/*
	 * Return the distinguishedName default value. It can be null.
	 */
	private static String getDefaultDistinguishedName()
	{
		return null;
	}

	/*
	 * Return the dbObjId default value. It can be null.
	 */
	private static Long getDefaultDbObjId()
	{
		return null;
	}

	/*
	 * Return the dbResId default value. It can be null.
	 */
	private static Long getDefaultDbResId()
	{
		return null;
	}

	/*
	 * Return the dbDomainId default value. It can be null.
	 */
	private static Long getDefaultDbDomainId()
	{
		return null;
	}

	/**
	 * True only when both dbDomainIds are non-null and match, and also either both guids or both
	 * dbObjIds are non-null and match. For example, guid "g" with domain 5 equals guid "g" with
	 * domain 5 even if their dbObjIds differ, while an object with a null dbDomainId equals only
	 * itself.
	 */
	private boolean areVitalsEqual(final IdpObj victim)
	{
		if (this.getGuid() != null && victim.getGuid() != null && this.getGuid().equals(victim.getGuid()))
		{
			if (this.getDbDomainId() != null && victim.getDbDomainId() != null && this.getDbDomainId().equals(victim.getDbDomainId()))
			{
				return true;
			}
		}
		if (this.getDbObjId() != null && victim.getDbObjId() != null && this.getDbObjId().equals(victim.getDbObjId()))
		{
			if (this.getDbDomainId() != null && victim.getDbDomainId() != null && this.getDbDomainId().equals(victim.getDbDomainId()))
			{
				return true;
			}
		}
		return false;
	}
}
