package com.me.idps.core.model.obj;

import com.me.dmj.core.serialize.ByteSerial;

/**
 * A user object. Its build always stamps objectType 2, which maps to strictness id 1.
 */
public final class IdpUser extends IdpObj
{
	@ByteSerial(id = 1)
	private final String									upn;
	@ByteSerial(id = 2)
	private final String									email;
	@ByteSerial(id = 3)
	private final String									lastName;
	@ByteSerial(id = 4)
	private final String									firstName;
	@ByteSerial(id = 5)
	private final String									middleName;
	@ByteSerial(id = 6)
	private final String									displayName;
	@ByteSerial(id = 7)
	private final String									mobileNumber;
	@ByteSerial(id = 8)
	private final String									zdOpAdDomainNetbiosName;

	/**
	 * The base constructor runs first and handles a null builder the same way, so a null here
	 * gives all defaults.
	 */
	private IdpUser(IdpUser.Builder builder)
	{
		super(builder);
		boolean isBuilderNull = builder == null;
		this.upn = !isBuilderNull ? builder.getUpn() : getDefaultUpn();
		this.email = !isBuilderNull ? builder.getEmail() : getDefaultEmail();
		this.lastName = !isBuilderNull ? builder.getLastName() : getDefaultLastName();
		this.firstName = !isBuilderNull ? builder.getFirstName() : getDefaultFirstName();
		this.middleName = !isBuilderNull ? builder.getMiddleName() : getDefaultMiddleName();
		this.displayName = !isBuilderNull ? builder.getDisplayName() : getDefaultDisplayName();
		this.mobileNumber = !isBuilderNull ? builder.getMobileNumber() : getDefaultMobileNumber();
		this.zdOpAdDomainNetbiosName = !isBuilderNull ? builder.getZdOpAdDomainNetbiosName() : getDefaultZdOpAdDomainNetbiosName();
	}

	/**
	 * Yields a user with every field at its default.
	 */
	private IdpUser()
	{
		this(null);
	}

	public static IdpUser.Builder newBuilder()
	{
		// The cast picks the Builder(IdpUser) overload over the public Builder(IdpObj.Builder).
		return new IdpUser.Builder((IdpUser) null);
	}

	@Override
	public IdpUser.Builder toBuilder()
	{
		return new IdpUser.Builder(this);
	}

	public static class Builder extends IdpObj.Builder
	{
		private String									upn;
		private String									email;
		private String									lastName;
		private String									firstName;
		private String									middleName;
		private String									displayName;
		private String									mobileNumber;
		private String									zdOpAdDomainNetbiosName;

		/**
		 * IdpObj.Builder.build uses this to convert a plain builder when objectType is 2. Only the
		 * base fields are copied; every user field starts as null.
		 */
		public Builder(final IdpObj.Builder builder)
		{
			super(builder);
			this.upn = IdpUser.getDefaultUpn();
			this.email = IdpUser.getDefaultEmail();
			this.lastName = IdpUser.getDefaultLastName();
			this.firstName = IdpUser.getDefaultFirstName();
			this.middleName = IdpUser.getDefaultMiddleName();
			this.displayName = IdpUser.getDefaultDisplayName();
			this.mobileNumber = IdpUser.getDefaultMobileNumber();
			this.zdOpAdDomainNetbiosName = IdpUser.getDefaultZdOpAdDomainNetbiosName();
		}

		/**
		 * Seeds from an existing user and keeps the user fields too. A null user gives all
		 * defaults.
		 */
		private Builder(final IdpUser idpUser)
		{
			super(idpUser);
			boolean isUserNull = idpUser == null;
			this.upn = !isUserNull ? idpUser.getUpn() : IdpUser.getDefaultUpn();
			this.email = !isUserNull ? idpUser.getEmail() : IdpUser.getDefaultEmail();
			this.lastName = !isUserNull ? idpUser.getLastName() : IdpUser.getDefaultLastName();
			this.firstName = !isUserNull ? idpUser.getFirstName() : IdpUser.getDefaultFirstName();
			this.middleName = !isUserNull ? idpUser.getMiddleName() : IdpUser.getDefaultMiddleName();
			this.displayName = !isUserNull ? idpUser.getDisplayName() : IdpUser.getDefaultDisplayName();
			this.mobileNumber = !isUserNull ? idpUser.getMobileNumber() : IdpUser.getDefaultMobileNumber();
			this.zdOpAdDomainNetbiosName = !isUserNull ? idpUser.getZdOpAdDomainNetbiosName() : IdpUser.getDefaultZdOpAdDomainNetbiosName();
		}

		/*
		 * Return the upn value
		 */
		private String getUpn()
		{
			return this.upn;
		}

		/**
		 * Set upn value
		 */
		public final IdpUser.Builder setUpn(final String value)
		{
			this.upn = value;
			return this;
		}

		/*
		 * Return the email value
		 */
		private String getEmail()
		{
			return this.email;
		}

		/**
		 * Set email value
		 */
		public final IdpUser.Builder setEmail(final String value)
		{
			this.email = value;
			return this;
		}

		/*
		 * Return the lastName value
		 */
		public String getLastName()
		{
			return this.lastName;
		}

		/**
		 * Set lastName value
		 */
		public final IdpUser.Builder setLastName(final String value)
		{
			this.lastName = value;
			return this;
		}

		/*
		 * Return the firstName value
		 */
		public String getFirstName()
		{
			return this.firstName;
		}

		/**
		 * Set firstName value
		 */
		public final IdpUser.Builder setFirstName(final String value)
		{
			this.firstName = value;
			return this;
		}

		/*
		 * Return the middleName value
		 */
		private String getMiddleName()
		{
			return this.middleName;
		}

		/**
		 * Set middleName value
		 */
		public final IdpUser.Builder setMiddleName(final String value)
		{
			this.middleName = value;
			return this;
		}

		/*
		 * Return the displayName value
		 */
		private String getDisplayName()
		{
			return this.displayName;
		}

		/**
		 * Set displayName value
		 */
		public final IdpUser.Builder setDisplayName(final String value)
		{
			this.displayName = value;
			return this;
		}

		/*
		 * Return the mobileNumber value
		 */
		private String getMobileNumber()
		{
			return this.mobileNumber;
		}

		/**
		 * Set mobileNumber value
		 */
		public final IdpUser.Builder setMobileNumber(final String value)
		{
			this.mobileNumber = value;
			return this;
		}

		/*
		 * Return the zdOpAdDomainNetbiosName value
		 */
		private String getZdOpAdDomainNetbiosName()
		{
			return this.zdOpAdDomainNetbiosName;
		}

		/**
		 * Set zdOpAdDomainNetbiosName value
		 */
		public final IdpUser.Builder setZdOpAdDomainNetbiosName(final String value)
		{
			this.zdOpAdDomainNetbiosName = value;
			return this;
		}

		/**
		 * Forces objectType 2 before building, whatever was set, and leaves the builder at 2
		 * afterwards. It calls the constructor directly because the base build dispatch would call
		 * back into this method without end.
		 */
		@Override
		public IdpUser build()
		{
			super.setObjectType(2);
			return new IdpUser(this);
		}
	}

	/**
	 * Return the upn value
	 */
	public String getUpn()
	{
		return this.upn;
	}

	/**
	 * Return the email value
	 */
	public String getEmail()
	{
		return this.email;
	}

	/**
	 * Return the lastName value
	 */
	public String getLastName()
	{
		return this.lastName;
	}

	/**
	 * Return the firstName value
	 */
	public String getFirstName()
	{
		return this.firstName;
	}

	/**
	 * Return the middleName value
	 */
	public String getMiddleName()
	{
		return this.middleName;
	}

	/**
	 * Return the displayName value
	 */
	public String getDisplayName()
	{
		return this.displayName;
	}

	/**
	 * Return the mobileNumber value
	 */
	public String getMobileNumber()
	{
		return this.mobileNumber;
	}

	/**
	 * Return the zdOpAdDomainNetbiosName value
	 */
	public String getZdOpAdDomainNetbiosName()
	{
		return this.zdOpAdDomainNetbiosName;
	}

	/*
	 * Return the upn default value. It can be null.
	 */
	private static String getDefaultUpn()
	{
		return null;
	}

	/*
	 * Return the email default value. It can be null.
	 */
	private static String getDefaultEmail()
	{
		return null;
	}

	/*
	 * Return the lastName default value. It can be null.
	 */
	private static String getDefaultLastName()
	{
		return null;
	}

	/*
	 * Return the firstName default value. It can be null.
	 */
	private static String getDefaultFirstName()
	{
		return null;
	}

	/*
	 * Return the middleName default value. It can be null.
	 */
	private static String getDefaultMiddleName()
	{
		return null;
	}

	/*
	 * Return the displayName default value. It can be null.
	 */
	private static String getDefaultDisplayName()
	{
		return null;
	}

	/*
	 * Return the mobileNumber default value. It can be null.
	 */
	private static String getDefaultMobileNumber()
	{
		return null;
	}

	/*
	 * Return the zdOpAdDomainNetbiosName default value. It can be null.
	 */
	private static String getDefaultZdOpAdDomainNetbiosName()
	{
		return null;
	}
}
