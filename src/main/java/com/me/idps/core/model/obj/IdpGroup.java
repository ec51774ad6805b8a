/*
 * Immutable group object that adds a member list and a description to IdpObj; it is created
 * through its Builder and turned back into one with toBuilder. The constructor copies the
 * builder's member list into an unmodifiable list, or keeps one that is already unmodifiable, so
 * later changes to the builder's list don't reach the group. addMember copies an unmodifiable list
 * before adding, so a builder made from an existing group can grow without touching that group.
 * build stamps object type 7 before constructing. Serialization strictness and the lookup from
 * byte code to class also live here.
 */
package com.me.idps.core.model.obj;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.util.DmjUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IdpGroup extends IdpObj
{
    @ByteSerial(id = 1)
    private final List<IdpObj> members;
    @ByteSerial(id = 2)
    private final String description;

    protected IdpGroup(IdpGroup.Builder builder)
    {
        super(builder);
        // A null builder, reached from the private no-argument constructor, takes the defaults,
        // which are both null.
        final boolean isNull = builder == null;
        List<IdpObj> members = !isNull ? builder.getMembers() : getDefaultMembers();
        // A list that is already unmodifiable is kept as is; a copy of any other list is wrapped.
        // A null list stays null.
        if (DmjUtil.isUnmodifiableCollection(members))
            this.members = members;
        else
            this.members = members != null ? Collections.unmodifiableList(new ArrayList<>(members)) : null;
        this.description = !isNull ? builder.getDescription() : getDefaultDescription();
    }

    private IdpGroup()
    {
        this(null);
    }

    public static IdpGroup.Builder newBuilder()
    {
        return new IdpGroup.Builder((IdpGroup) null);
    }

    @Override
    public IdpGroup.Builder toBuilder()
    {
        return new IdpGroup.Builder(this);
    }

    public static class Builder extends IdpObj.Builder
    {
        private List<IdpObj> members;
        private String description;

        public Builder(IdpObj.Builder builder)
        {
            super(builder);
            this.members = IdpGroup.getDefaultMembers();
            this.description = IdpGroup.getDefaultDescription();
        }

        protected Builder(IdpGroup idpGroup)
        {
            super(idpGroup);
            final boolean isNull = idpGroup == null;
            // Shares the group's own list, which is unmodifiable or null, so addMember has to copy
            // it before adding.
            this.members = !isNull ? idpGroup.getMembers() : IdpGroup.getDefaultMembers();
            this.description = !isNull ? idpGroup.getDescription() : IdpGroup.getDefaultDescription();
        }

        private List<IdpObj> getMembers()
        {
            return this.members;
        }

        /**
         * Example: a builder from a group with members a and b copies them into a new list on
         * addMember(c), giving a, b, c, while the group keeps a and b.
         */
        public IdpGroup.Builder addMember(IdpObj member)
        {
            if (this.members == null)
                this.members = new ArrayList<>();
            else if (DmjUtil.isUnmodifiableCollection(this.members))
                this.members = new ArrayList<>(this.members);
            this.members.add(member);
            return this;
        }

        /**
         * Keeps the caller's list itself; build copies it, but a later addMember on this builder
         * adds straight into that list if it is modifiable.
         */
        public IdpGroup.Builder setMembers(List<IdpObj> members)
        {
            this.members = members;
            return this;
        }

        private String getDescription()
        {
            return this.description;
        }

        public IdpGroup.Builder setDescription(String description)
        {
            this.description = description;
            return this;
        }

        @Override
        public IdpGroup build()
        {
            // Overwrites any object type set earlier on this builder, so every build yields type
            // 7.
            super.setObjectType(7);
            return new IdpGroup(this);
        }
    }

    public List<IdpObj> getMembers()
    {
        return this.members;
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
     * Asked about IdpGroup, it returns 0 for a plain IdpGroup, 1 for IdpZPeopleGroup and -1 for
     * any other subclass. A null class or IdpObj defers to IdpObj, and any other class gives -1.
     * Being final, subclasses cannot change these answers.
     */
    @Override
    public final byte getStrictnessConfig(final Class<? extends ByteAble> clazz)
    {
        if ((clazz != null && clazz.equals(IdpGroup.class)))
        {
            if (this.getClass().equals(IdpGroup.class))
            {
                return 0;
            }
            else
            {
                if (this.getClass().equals(IdpZPeopleGroup.class))
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
        }
        else if ((clazz == null || clazz.equals(IdpObj.class)))
        {
            return super.getStrictnessConfig(clazz);
        }
        else
        {
            return -1;
        }
    }

    /**
     * Maps codes 0 to 3 onto IdpObj, IdpUser, IdpGroup and IdpDevice; any other code gives null.
     */
    public static Class<? extends IdpObj> getImpl(final byte id)
    {
        if (id == 0)
        {
            return IdpObj.class;
        }
        else if (id == 1)
        {
            return IdpUser.class;
        }
        else if (id == 2)
        {
            return IdpGroup.class;
        }
        else if (id == 3)
        {
            return IdpDevice.class;
        }
        else
        {
            return null;
        }
    }

    private static List<IdpObj> getDefaultMembers()
    {
        return null;
    }

    private static String getDefaultDescription()
    {
        return null;
    }
}
