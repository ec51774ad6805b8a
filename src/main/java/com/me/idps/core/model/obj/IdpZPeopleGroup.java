/*
 * Marks a group as a people group, with no fields of its own beyond IdpGroup's. Its builder's
 * build() sets objectType to DirectoryConstants.PEOPLEGROUP before constructing, so a builder
 * copied from another type is retyped.
 */
package com.me.idps.core.model.obj;

import com.me.idps.core.util.DirectoryConstants;

public final class IdpZPeopleGroup extends IdpGroup
{
	private IdpZPeopleGroup(IdpZPeopleGroup.Builder builder)
	{
		super(builder);
	}

	private IdpZPeopleGroup()
	{
		this(null);
	}

	public static IdpZPeopleGroup.Builder newBuilder()
	{
		return new IdpZPeopleGroup.Builder((IdpZPeopleGroup) null);
	}

	@Override
	public IdpZPeopleGroup.Builder toBuilder()
	{
		return new IdpZPeopleGroup.Builder(this);
	}

	public static class Builder extends IdpGroup.Builder
	{
		public Builder(final IdpObj.Builder builder)
		{
			super(builder);
		}

		private Builder(final IdpZPeopleGroup idpGroup)
		{
			super(idpGroup);
		}

		@Override
		public IdpZPeopleGroup build()
		{
			// Set before construction so that getResourceType on the result returns 101.
			super.setObjectType(DirectoryConstants.PEOPLEGROUP);
			return new IdpZPeopleGroup(this);
		}
	}
}
