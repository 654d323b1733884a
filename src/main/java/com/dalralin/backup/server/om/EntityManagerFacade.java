/*
 * Data reaches the database along two paths: entity methods hand entities to the facade of their
 * class, and POJO methods map a POJO class to the entity class of the same simple name, convert
 * through that facade, run the query or write, and convert results back before closing the entity
 * manager. Facades are located by reflection, walking up superclasses, and cached per class. Query
 * arguments that are POJOs or collections of them are turned into entities before binding.
 * Changing the configuration file, database user or password closes the shared factory, so the
 * next call builds a new one with the new settings.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.facade.BaseOMFacade;
import com.dalralin.backup.server.om.pojo.IPOJO;
import com.dalralin.backup.server.om.pojo.ServiceRecord;
import com.dalralin.backup.server.om.query.QueryAggregator;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.query.SelectQueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.hibernate.ejb.Ejb3Configuration;

/**
 * Static entry to the object model. Entities are stored through the om.facade singletons
 * (entity X, pojo X and XFacade share a name), so that their own merge, persist and remove
 * run; the POJO methods convert their arguments to entities and their results back to POJOs.
 * The entity manager factory is built from the Hibernate configuration on first use.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class EntityManagerFacade {

	/** The host name of the agent on the server's own machine */
	public static final String DEFAULT_AGENT_HOSTNAME = "localhost";

	// Prefixes joined to a class's simple name to find its entity class and its facade class; both
	// lookups fail when the class is not in that package.
	private static final String ENTITY_PACKAGE = "com.dalralin.backup.server.om.entity.";
	private static final String FACADE_PACKAGE = "com.dalralin.backup.server.om.facade.";

	// Resource handed to Ejb3Configuration.configure when the factory is built.
	private static String hibernateConfFile = "/hibernate.cfg.xml";
	// While null, the user and password from the configuration file stay in force; once set, they
	// override the hibernate.connection properties.
	private static String dbUser;
	private static String dbPass;
	// Built lazily by getFactory and shared by every entity manager; set back to null when a
	// setter closes it.
	private static EntityManagerFactory factory = null;
	// Facade per looked-up class, including subclasses whose facade was found on a superclass;
	// lookups that find no facade are not stored, so they repeat the reflection each time.
	private static final Map<Class<?>, BaseOMFacade> facades = Collections.synchronizedMap(new HashMap<Class<?>, BaseOMFacade>());

	public static synchronized void setHibernateConfFile(String confFile) {
		hibernateConfFile = confFile;
		closeFactory();
	}

	public static synchronized void setDBUser(String user) {
		dbUser = user;
		closeFactory();
	}

	public static synchronized void setDBPass(String pass) {
		dbPass = pass;
		closeFactory();
	}

	// Not synchronized itself; it is called only from the synchronized setters, which already hold
	// the class lock.
	private static void closeFactory() {
		if (factory != null) {
			factory.close();
			factory = null;
		}
	}

	// Synchronized so that concurrent first calls build a single factory; the user and password
	// are applied after the file is read, so they take precedence over it.
	private static synchronized EntityManagerFactory getFactory() {
		if (factory == null) {
			Ejb3Configuration configuration = new Ejb3Configuration().configure(hibernateConfFile);
			if (dbUser != null) {
				configuration.setProperty("hibernate.connection.username", dbUser);
			}
			if (dbPass != null) {
				configuration.setProperty("hibernate.connection.password", dbPass);
			}
			factory = configuration.buildEntityManagerFactory();
		}
		return factory;
	}

	/**
	 * A new entity manager; the caller may close it.
	 */
	public static EntityManager getEntityManager() {
		return getFactory().createEntityManager();
	}

	/*
	 * Facades and conversions
	 */

	private static BaseOMFacade getFacade(Class<?> cls) {
		BaseOMFacade facade = facades.get(cls);
		if (facade != null) {
			return facade;
		}
		// Tries om.facade.<SimpleName>Facade for the class and then each superclass, stopping
		// before Object: for Foo extending Bar it tries FooFacade, then BarFacade. A missing class
		// moves on to the superclass; any other reflection failure, such as no static getInstance,
		// is rethrown as RuntimeException.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Class<?> facadeClass = Class.forName(FACADE_PACKAGE + c.getSimpleName() + "Facade");
				facade = (BaseOMFacade) facadeClass.getMethod("getInstance").invoke(null);
				// Cached under the class that was asked for, not the one the facade was found on,
				// so the next lookup for the same subclass skips the walk.
				facades.put(cls, facade);
				return facade;
			} catch (ClassNotFoundException e) {
				// try the superclass
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// No facade anywhere in the chain; toPOJO then returns the object unchanged.
		return null;
	}

	private static Class<? extends BaseEntity<?>> getEntityClass(Class<?> pojoClass) {
		try {
			return (Class<? extends BaseEntity<?>>) Class.forName(ENTITY_PACKAGE + pojoClass.getSimpleName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No entity for " + pojoClass.getName(), e);
		}
	}

	private static Object toEntityID(Class<?> entityClass, Object id) {
		// A String id is parsed into a key by the entity's facade, so callers may pass either a
		// key object or its string form; any other id is used as it is.
		if (id instanceof String) {
			return getFacade(entityClass).primaryKeyFromString((String) id);
		}
		return id;
	}

	private static Object toEntityValue(Object value) {
		// A POJO becomes its entity, a collection becomes a new ArrayList of converted elements
		// (recursively, so a Set comes out as a List), and any other value is bound unchanged.
		if (value instanceof IPOJO) {
			return getFacade(value.getClass()).pojoObjectToEntity(value);
		}
		if (value instanceof Collection) {
			List<Object> values = new ArrayList<Object>();
			for (Object v : (Collection<?>) value) {
				values.add(toEntityValue(v));
			}
			return values;
		}
		return value;
	}

	// Every element goes through the one facade given, so the list must hold POJOs that facade can
	// convert.
	private static List<Object> toEntities(BaseOMFacade facade, List<?> pojos) {
		List<Object> entities = new ArrayList<Object>();
		for (Object pojo : pojos) {
			entities.add(facade.pojoObjectToEntity(pojo));
		}
		return entities;
	}

	private static Object toPOJO(Object entity) {
		if (entity == null) {
			return null;
		}
		BaseOMFacade facade = getFacade(entity.getClass());
		return facade == null ? entity : facade.entityObjectToPOJO(entity);
	}

	private static <P> List<P> toPOJOs(List<?> entities) {
		List<P> pojos = new ArrayList<P>();
		for (Object entity : entities) {
			pojos.add((P) toPOJO(entity));
		}
		return pojos;
	}

	private static SelectQueryBuilder newBuilder(Class<?> entityClass, QueryLogicalOperator operator, List<? extends QueryParameter> parameters) {
		SelectQueryBuilder builder = new SelectQueryBuilder((Class<? extends BaseEntity<?>>) entityClass);
		// A null operator means AND and null parameters mean none, so newBuilder(cls, null, null)
		// adds no conditions.
		builder.setLogicalOperator(operator == null ? QueryLogicalOperator.AND : operator);
		if (parameters != null) {
			for (QueryParameter parameter : parameters) {
				builder.addQueryParameter(parameter);
			}
		}
		return builder;
	}

	private static Query createQuery(EntityManager em, SelectQueryBuilder builder) {
		Query query = em.createQuery(builder.getQueryText());
		for (QueryParameter<?> parameter : builder.getQueryParameters()) {
			// Parameters with a null value are not bound; the others are converted to entity form
			// first.
			if (parameter.getValue() != null) {
				query.setParameter(parameter.getParameterName(), toEntityValue(parameter.getValue()));
			}
		}
		return query;
	}

	private static Query createQuery(EntityManager em, String queryString, Map<String, Object> arguments) {
		Query query = em.createQuery(queryString);
		if (arguments != null) {
			for (Map.Entry<String, Object> argument : arguments.entrySet()) {
				// Unlike the builder path, every argument is bound, null values included, so each
				// key must name a parameter in the query text or setParameter rejects it.
				query.setParameter(argument.getKey(), toEntityValue(argument.getValue()));
			}
		}
		return query;
	}

	private static long count(Class<?> entityClass, QueryLogicalOperator operator, List<? extends QueryParameter> parameters) {
		EntityManager em = getEntityManager();
		try {
			SelectQueryBuilder builder = newBuilder(entityClass, operator, parameters);
			builder.setAggregator(QueryAggregator.COUNT);
			// The COUNT result is read through Number, since its concrete numeric type is up to
			// the provider.
			return ((Number) createQuery(em, builder).getSingleResult()).longValue();
		} finally {
			close(em);
		}
	}

	private static void close(EntityManager em) {
		if (em != null && em.isOpen()) {
			// An active transaction is rolled back before closing, which ends the read transaction
			// from getReadingEntityManager without writing anything; a null or already closed
			// manager is left alone.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}

	/**
	 * An entity manager whose reads run within a transaction, which close rolls back:
	 * Derby reads a streamed LOB only within its transaction.
	 */
	private static EntityManager getReadingEntityManager() {
		EntityManager em = getEntityManager();
		em.getTransaction().begin();
		return em;
	}

	/*
	 * Entities
	 */

	public static <T> T find(Class<T> entityClass, Object id) {
		return getEntityManager().find(entityClass, toEntityID(entityClass, id));
	}

	public static <T> T getReference(Class<T> entityClass, Object id) {
		return getEntityManager().getReference(entityClass, toEntityID(entityClass, id));
	}

	public static <T> List<T> findAll(Class<T> entityClass) {
		return createQuery(getEntityManager(), newBuilder(entityClass, null, null)).getResultList();
	}

	/**
	 * @return the first entity that matches, null when none does
	 */
	public static <T> T getSingleResultForQueryParameter(Class<T> entityClass, QueryParameter<?> parameter) {
		// Every match is loaded and the first kept; with no ordering in the query, which row comes
		// first is up to the database.
		List<T> results = findByQueryParameters(entityClass, QueryLogicalOperator.AND, Collections.<QueryParameter> singletonList(parameter));
		return results.isEmpty() ? null : results.get(0);
	}

	public static <T> List<T> findByQueryParameters(Class<T> entityClass, QueryLogicalOperator operator, List<? extends QueryParameter> parameters) {
		return createQuery(getEntityManager(), newBuilder(entityClass, operator, parameters)).getResultList();
	}

	/**
	 * Runs a query; entity results come back as POJOs where a facade converts them.
	 */
	public static <T> List<T> findByQuery(String queryString, Map<String, Object> arguments) {
		EntityManager em = getEntityManager();
		try {
			// Conversion runs inside the try, before close, so any data the facades read while
			// converting still has an open entity manager.
			return toPOJOs(createQuery(em, queryString, arguments).getResultList());
		} finally {
			close(em);
		}
	}

	public static Object getSingleResultForQuery(String queryString, Map<String, Object> arguments) {
		EntityManager em = getEntityManager();
		try {
			List<?> results = createQuery(em, queryString, arguments).getResultList();
			return results.isEmpty() ? null : toPOJO(results.get(0));
		} finally {
			close(em);
		}
	}

	public static <T> T merge(T entity) throws PersistenceException {
		// Writes go through the facade of the entity's class or of its nearest superclass that has
		// one, so that facade's merge and persist logic runs instead of a bare entity manager
		// call.
		return (T) getFacade(entity.getClass()).merge((BaseEntity) entity);
	}

	public static <T> void persist(T entity) throws PersistenceException {
		getFacade(entity.getClass()).persist((BaseEntity) entity);
	}

	/*
	 * Agents and service records
	 */

	/**
	 * @return the agent on the server's own machine, null when there is none
	 */
	public static Agent getDefaultAgent() {
		return getSingleResultForQueryParameter(Agent.class, new QueryParameter<String>("hostname", "hostname",
				DEFAULT_AGENT_HOSTNAME, QueryComparisonOperator.EQUAL));
	}

	public static int getAgentCount() {
		return (int) count(Agent.class, null, null);
	}

	/**
	 * @return the number of agents with the MySQL add-on enabled
	 */
	public static int getMySqlCount() {
		EntityManager em = getEntityManager();
		try {
			// The flag constant is joined into the query text rather than bound; an agent counts
			// when its addOnFlags and the flag share a set bit, e.g. were the flag 4, flags of 6
			// give 6 AND 4 = 4, above 0. BITWISEAND is not standard JPQL, so Hibernate must know
			// the function.
			Query query = em.createQuery("SELECT COUNT(*) FROM Agent AS x WHERE BITWISEAND(x.addOnFlags, "
					+ Agent.MYSQL_ADDON_ENABLED + ") > 0");
			return ((Number) query.getSingleResult()).intValue();
		} finally {
			close(em);
		}
	}

	public static ServiceRecord getSingleServiceRecordByType(long objectType) {
		EntityManager em = getEntityManager();
		try {
			// Runs the named query with the type bound to objectTypeParm; only the first row is
			// converted, and the cast requires its facade to return a ServiceRecord.
			Query query = em.createNamedQuery("serviceRecord.getByObjectType");
			query.setParameter("objectTypeParm", objectType);
			List<?> results = query.getResultList();
			return results.isEmpty() ? null : (ServiceRecord) toPOJO(results.get(0));
		} finally {
			close(em);
		}
	}

	/*
	 * POJOs
	 */

	public static <P> P mergePOJO(P pojo) throws PersistenceException {
		BaseOMFacade facade = getFacade(pojo.getClass());
		// Round trip through one facade: POJO to entity, merge, then the merged entity back to a
		// POJO, so the caller sees the merged state rather than its own object.
		return (P) facade.entityObjectToPOJO(facade.merge(facade.pojoObjectToEntity(pojo)));
	}

	public static <P> List<P> mergeAllPOJO(List<P> pojos) throws PersistenceException {
		// An empty list returns at once because there is no element to pick a facade from;
		// otherwise the first element's facade converts and merges every element.
		if (pojos.isEmpty()) {
			return new ArrayList<P>();
		}
		BaseOMFacade facade = getFacade(pojos.get(0).getClass());
		return toPOJOs(facade.mergeAll(toEntities(facade, pojos)));
	}

	public static <P> void persistPOJO(P pojo) throws PersistenceException {
		BaseOMFacade facade = getFacade(pojo.getClass());
		facade.persist(facade.pojoObjectToEntity(pojo));
	}

	public static <P> void persistAllPOJO(List<P> pojos) throws PersistenceException {
		// Empty lists return before a facade is looked up; otherwise the first element's facade
		// handles the whole list.
		if (pojos.isEmpty()) {
			return;
		}
		BaseOMFacade facade = getFacade(pojos.get(0).getClass());
		facade.persistAll(toEntities(facade, pojos));
	}

	public static <P> void removePOJO(P pojo) throws PersistenceException {
		BaseOMFacade facade = getFacade(pojo.getClass());
		facade.remove(facade.pojoObjectToEntity(pojo));
	}

	/**
	 * @return the POJO of the entity with the given POJO id, null when there is none
	 */
	public static <P> P findPOJO(Class<P> pojoClass, Object pojoID) {
		Class<?> entityClass = getEntityClass(pojoClass);
		BaseOMFacade facade = getFacade(entityClass);
		// String ids are parsed by the facade; any other id is mapped from its POJO form to the
		// entity key by pojoIDObjectToEntityID.
		Object id = pojoID instanceof String ? facade.primaryKeyFromString((String) pojoID) : facade.pojoIDObjectToEntityID(pojoID);
		EntityManager em = getReadingEntityManager();
		try {
			// find returns null for an unknown key and toPOJO passes null through; conversion
			// happens before close, so it runs inside the read transaction.
			return (P) toPOJO(em.find(entityClass, id));
		} finally {
			close(em);
		}
	}

	public static <P> List<P> findAllPOJO(Class<P> pojoClass) {
		return findPOJOByQueryParameters(pojoClass, null, null);
	}

	public static <P> List<P> findAllPOJO(Class<P> pojoClass, int firstResult, int maxResults) {
		EntityManager em = getReadingEntityManager();
		try {
			Query query = createQuery(em, newBuilder(getEntityClass(pojoClass), null, null));
			// firstResult is a zero-based offset and maxResults a row limit: 20 and 10 return rows
			// 21 to 30, in whatever order the unordered query yields.
			query.setFirstResult(firstResult);
			query.setMaxResults(maxResults);
			return toPOJOs(query.getResultList());
		} finally {
			close(em);
		}
	}

	public static <P> List<P> findPOJOByQueryParameter(Class<P> pojoClass, QueryParameter<?> parameter) {
		return findPOJOByQueryParameters(pojoClass, QueryLogicalOperator.AND, Collections.<QueryParameter> singletonList(parameter));
	}

	public static <P> List<P> findPOJOByQueryParameters(Class<P> pojoClass, QueryLogicalOperator operator, List<? extends QueryParameter> parameters) {
		EntityManager em = getReadingEntityManager();
		try {
			return toPOJOs(createQuery(em, newBuilder(getEntityClass(pojoClass), operator, parameters)).getResultList());
		} finally {
			close(em);
		}
	}

	/**
	 * @return the first POJO that matches, null when none does
	 */
	public static <P> P getSinglePOJOResultForQueryParameters(Class<P> pojoClass, QueryLogicalOperator operator, List<? extends QueryParameter> parameters) {
		List<P> results = findPOJOByQueryParameters(pojoClass, operator, parameters);
		return results.isEmpty() ? null : results.get(0);
	}

	public static long getPOJOCount(Class<?> pojoClass, QueryLogicalOperator operator, List<? extends QueryParameter> parameters) {
		// Counts on the entity class with a plain entity manager, outside any read transaction.
		return count(getEntityClass(pojoClass), operator, parameters);
	}

	public static List getPrimaryKeysForPOJO(Class<?> pojoClass) {
		// The shorter overloads fill in AND, no parameters and no ordering.
		return getPrimaryKeysForPOJO(pojoClass, QueryLogicalOperator.AND, null, null, null);
	}

	public static List getPrimaryKeysForPOJO(Class<?> pojoClass, QueryParameter<?> parameter) {
		return getPrimaryKeysForPOJO(pojoClass, QueryLogicalOperator.AND, Collections.<QueryParameter> singletonList(parameter), null, null);
	}

	public static List getPrimaryKeysForPOJO(Class<?> pojoClass, QueryLogicalOperator operator, List<? extends QueryParameter> parameters) {
		return getPrimaryKeysForPOJO(pojoClass, operator, parameters, null, null);
	}

	/**
	 * @return the POJO ids of the matching entities, in the given order
	 */
	public static List getPrimaryKeysForPOJO(Class<?> pojoClass, QueryLogicalOperator operator, List<? extends QueryParameter> parameters,
			QueryOrderByType orderByType, String orderByProperty) {
		Class<?> entityClass = getEntityClass(pojoClass);
		BaseOMFacade facade = getFacade(entityClass);
		EntityManager em = getEntityManager();
		try {
			SelectQueryBuilder builder = newBuilder(entityClass, operator, parameters);
			// Only keys are selected, and each is mapped to its POJO form by the facade; the order
			// property and type are passed to the builder as given, null included.
			builder.setSelectIDOnly(true);
			builder.setOrderByProperty(orderByProperty);
			builder.setOrderByType(orderByType);
			List<Object> ids = new ArrayList<Object>();
			for (Object id : createQuery(em, builder).getResultList()) {
				ids.add(facade.entityIDToPOJOID(id));
			}
			return ids;
		} finally {
			close(em);
		}
	}
}
