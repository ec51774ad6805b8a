/*
 * Extends the shared queue-task model with one extra serialized field, a DirectorySyncTokenModel,
 * using the same immutable model and builder pattern. A builder starts empty, from an existing
 * task, or from a base-class builder. build hands the builder to the base constructor first, then
 * reads the token from it.
 */
package com.me.idps.core.model;

import com.me.dmj.core.queue.model.DmjQueueTaskModel;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.idps.core.queue.IdpQTaskType;

public final class IdpQueueTaskModel extends DmjQueueTaskModel
{
	@ByteSerial(id = 1)
	private final DirectorySyncTokenModel directorySyncTokenModel;

	private IdpQueueTaskModel(IdpQueueTaskModel.Builder dmjTaskBuilder)
	{
		super(dmjTaskBuilder);
		boolean isNull = dmjTaskBuilder == null;
		// Null only when the no-argument constructor passes a null builder; the token then takes
		// its default of null.
		directorySyncTokenModel = !isNull ? dmjTaskBuilder.getDirectorySyncTokenModel() : getDefaultDirectorySyncTokenModel();
	}

	@SuppressWarnings("unused")
	private IdpQueueTaskModel()
	{
		this(null);
	}

	public static IdpQueueTaskModel.Builder newBuilder(DmjQueueTaskModel.Builder dmjTaskModelBuilder)
	{
		return new IdpQueueTaskModel.Builder(dmjTaskModelBuilder);
	}

	public static IdpQueueTaskModel.Builder newBuilder()
	{
		// The cast selects the model-copying constructor, because a bare null would match both
		// private constructors.
		return new IdpQueueTaskModel.Builder((IdpQueueTaskModel) null);
	}

	public IdpQueueTaskModel.Builder toBuilder()
	{
		return new IdpQueueTaskModel.Builder(this);
	}

	public static final class Builder extends DmjQueueTaskModel.Builder
	{
		private DirectorySyncTokenModel directorySyncTokenModel;

		/**
		 * Only the inherited settings come from the base builder; the token stays null until its
		 * setter is called.
		 */
		private Builder(DmjQueueTaskModel.Builder dmjTaskModelBuilder)
		{
			super(dmjTaskModelBuilder);
		}

		private Builder(IdpQueueTaskModel idpQueueTaskModel)
		{
			super(idpQueueTaskModel);
			boolean isNull = idpQueueTaskModel == null;
			directorySyncTokenModel = !isNull ? idpQueueTaskModel.getDirectorySyncTokenModel() : getDefaultDirectorySyncTokenModel();
		}

		private DirectorySyncTokenModel getDirectorySyncTokenModel()
		{
			return directorySyncTokenModel;
		}

		public IdpQueueTaskModel.Builder setDirectorySyncTokenModel(DirectorySyncTokenModel directorySyncTokenModel)
		{
			this.directorySyncTokenModel = directorySyncTokenModel;
			return this;
		}

		@Override
		public IdpQueueTaskModel build()
		{
			return new IdpQueueTaskModel(this);
		}
	}

	@Override
	public IdpQTaskType getTaskType()
	{
		// Throws ClassCastException if the base class holds a task type that is not an
		// IdpQTaskType.
		return ((IdpQTaskType) super.getTaskType());
	}

	public DirectorySyncTokenModel getDirectorySyncTokenModel()
	{
		return directorySyncTokenModel;
	}

	private static DirectorySyncTokenModel getDefaultDirectorySyncTokenModel()
	{
		return null;
	}
}
