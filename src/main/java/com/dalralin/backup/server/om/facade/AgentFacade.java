/*
 * Deletes agents so that no task execution context, agent task instance or disk safe pointer is
 * left pointing at them, and otherwise acts as the single shared facade for Agent entities keyed
 * by UUID. remove first clears the agent link on each of those three kinds of rows and merges
 * them. It then removes the agent, all inside one transaction that is committed only after every
 * step succeeds. The other persistence operations are inherited from BaseOMFacade.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.AgentTaskInstance;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.IPOJO;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.query.SelectQueryBuilder;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;

public class AgentFacade extends
	BaseOMFacade<Agent, UUID, IPOJO<Agent, UUID, UUID>, UUID> {

	private static AgentFacade singleton = null;

	private AgentFacade() {
	}

	/**
	 * Creates the instance lazily on the first call; the static synchronized lock keeps two
	 * threads from each building one when they race on that call.
	 */
	public synchronized static AgentFacade getInstance() {
		if (singleton == null) {
			singleton = new AgentFacade();
		}
		return singleton;
	}

	@Override
	public UUID primaryKeyFromString(String str) {
		// Parsing is delegated to the project's own UUID type, not java.util.UUID.
		return UUID.fromString(str);
	}

	@Override
	public IPOJO<Agent, UUID, UUID> entityToPOJO(Agent entity) {
		return null;
	}

	@Override
	public Agent pojoToEntity(IPOJO<Agent, UUID, UUID> pojo) {
		return null;
	}

	@Override
	public Agent pojoObjectToEntity(Object pojo) {
		return null;
	}

	@Override
	public IPOJO<?, ?, ?> entityObjectToPOJO(Object entityObject) {
		return null;
	}

	@Override
	public synchronized void remove(Agent entity) throws PersistenceException {
		EntityManager em = getEntityManager();
		EntityTransaction tx = em.getTransaction();
		tx.begin();

		// getReference gives a handle for the agent's id without the passed entity having to be
		// managed, so a detached Agent can be removed; the same handle is both the query value and
		// the target of em.remove.
		Agent ref = em.getReference(Agent.class, entity.getId());

		// All three builders share this one parameter object, so each query filters its entity on
		// an agent field equal to ref.
		QueryParameter<Agent> agentParam = new QueryParameter<Agent>("agent",
				"agent", ref, QueryComparisonOperator.EQUAL);

		SelectQueryBuilder taskExecutionContextQueryBuilder = new SelectQueryBuilder(
				TaskExecutionContext.class);
		taskExecutionContextQueryBuilder.addQueryParameter(agentParam);

		SelectQueryBuilder agentTaskInstanceQueryBuilder = new SelectQueryBuilder(
				AgentTaskInstance.class);
		agentTaskInstanceQueryBuilder.addQueryParameter(agentParam);

		SelectQueryBuilder diskSafePointerQueryBuilder = new SelectQueryBuilder(
				DiskSafePointer.class);
		diskSafePointerQueryBuilder.addQueryParameter(agentParam);

		Query taskExecutionContextQuery = em
				.createQuery(taskExecutionContextQueryBuilder.getQueryText());
		// The name bound here is the "agent" given to the QueryParameter above; the two must match
		// for the built query text to bind.
		taskExecutionContextQuery.setParameter("agent", ref);

		Query agentTaskInstanceQuery = em
				.createQuery(agentTaskInstanceQueryBuilder.getQueryText());
		agentTaskInstanceQuery.setParameter("agent", ref);

		Query diskSafePointerQuery = em
				.createQuery(diskSafePointerQueryBuilder.getQueryText());
		diskSafePointerQuery.setParameter("agent", ref);

		try {
			
			// Each dependent row loses its agent link before the agent itself is removed, so none
			// of them still refers to it at commit; with no dependents the loops do nothing and
			// only the agent is removed.
			List<TaskExecutionContext> taskExecutionContexts = taskExecutionContextQuery.getResultList();
			for (TaskExecutionContext o : taskExecutionContexts) {
				o.setAgent(null);
				em.merge(o);
			}
			

			List<AgentTaskInstance> agentTaskInstances = agentTaskInstanceQuery.getResultList();
			for (AgentTaskInstance o : agentTaskInstances) {
				o.setAgent(null);
				em.merge(o);
			}
			
			
			List<DiskSafePointer> diskSafePointers = diskSafePointerQuery.getResultList();
			for (DiskSafePointer o : diskSafePointers) {
				o.setAgent(null);
				em.merge(o);
			}

			// Removal comes last, so if any earlier step throws one of the caught exceptions, the
			// rollback also undoes the unlinking already merged.
			em.remove(ref);
			tx.commit();
		} catch (IllegalStateException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_REMOVE_ENTITY);
		} catch (IllegalArgumentException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_REMOVE_ENTITY);
		} catch (TransactionRequiredException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_REMOVE_ENTITY);
		}
	}
}
