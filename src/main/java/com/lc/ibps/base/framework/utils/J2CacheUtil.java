/*
 * Builds one shared J2Cache instance from a properties file chosen by the active Spring profile,
 * and exposes its channel through static helpers that clear and size cache regions. Spring calls
 * setApplicationContext, which stores the context and Environment in the static holder Inner and
 * runs init. In the default mixed mode, init reads the file as Properties and overwrites its Redis
 * keys with spring.redis.* values before building. In other modes it builds from the file
 * unchanged. The helpers reach the builder through Inner.getJ2CacheBuilder, which retries init
 * while no builder exists.
 */
package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.CacheException;
import net.oschina.j2cache.J2CacheBuilder;
import net.oschina.j2cache.J2CacheConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;

public class J2CacheUtil implements ApplicationContextAware {
	private static Logger LOG = LoggerFactory.getLogger(J2CacheUtil.class);

	/**
	 * The %s is filled with spring.profiles.active, so the default profile dev gives
	 * /config/j2cache-dev.properties. The four paths are tried in declaration order: CONFIG_FILE,
	 * ROOT_CONFIG_FILE, DEFAULT_CONFIG_FILE, DEFAULT_ROOT_CONFIG_FILE.
	 */
	private static final String CONFIG_FILE = "/config/j2cache-%s.properties";
	private static final String ROOT_CONFIG_FILE = "/j2cache-%s.properties";
	private static final String DEFAULT_CONFIG_FILE = "/config/j2cache.properties";
	private static final String DEFAULT_ROOT_CONFIG_FILE = "/j2cache.properties";
	/**
	 * These are the accepted values of j2cache.L2.provider_class in the loaded file, and any other
	 * value makes transfer throw. The value redis selects the Jedis branch, whose Spring pool keys
	 * use REDIS_CLIENT_JEDIS.
	 */
	private static final String REDIS_TYPE_JEDIS = "redis";
	private static final String REDIS_CLIENT_JEDIS = "jedis";
	private static final String REDIS_TYPE_LETTUCE = "lettuce";

	private static final String REDIS_SSL_CONFIG_PROPERTY = "spring.redis.ssl";
	private static final String REDIS_HOST_CONFIG_PROPERTY = "spring.redis.host";
	private static final String REDIS_PORT_CONFIG_PROPERTY = "spring.redis.port";
	private static final String REDIS_PASSWORD_CONFIG_PROPERTY = "spring.redis.password";
	private static final String REDIS_DATABASE_CONFIG_PROPERTY = "spring.redis.database";
	private static final String REDIS_TIMEOUT_CONFIG_PROPERTY = "spring.redis.timeout";

	/**
	 * The %s is the client name, jedis or lettuce, giving for example
	 * spring.redis.lettuce.pool.max-active.
	 */
	private static final String REDIS_POOL_MAX_ACTIVE_CONFIG_PROPERTY = "spring.redis.%s.pool.max-active";
	private static final String REDIS_POOL_MAX_IDLE_CONFIG_PROPERTY = "spring.redis.%s.pool.max-idle";
	private static final String REDIS_POOL_MIN_IDLE_CONFIG_PROPERTY = "spring.redis.%s.pool.min-idle";

	private static final String REDIS_CLUSTER_NODES_CONFIG_PROPERTY = "spring.redis.cluster.nodes";
	private static final String REDIS_SENTINEL_MASTER_CONFIG_PROPERTY = "spring.redis.sentinel.master";
	private static final String REDIS_SENTINEL_NODES_CONFIG_PROPERTY = "spring.redis.sentinel.nodes";

	/**
	 * The %s is the provider value. These become redis.hosts, redis.password and so on for Jedis,
	 * or lettuce.hosts and the like for Lettuce.
	 */
	private static final String J2CACHE_REDIS_HOSTS_PROPERTY = "%s.hosts";
	private static final String J2CACHE_REDIS_PASSWORD_PROPERTY = "%s.password";
	private static final String J2CACHE_REDIS_DATABASE_PROPERTY = "%s.database";
	private static final String J2CACHE_REDIS_TIMEOUT_PROPERTY = "%s.timeout";
	private static final String J2CACHE_REDIS_MAX_TOTAL_PROPERTY = "%s.maxTotal";
	private static final String J2CACHE_REDIS_MAX_IDLE_PROPERTY = "%s.maxIdle";
	private static final String J2CACHE_REDIS_MIN_IDLE_PROPERTY = "%s.minIdle";

	private static final String J2CACHE_LETTUCE_SCHEME_PROPERTY = "lettuce.scheme";
	private static final String J2CACHE_LETTUCE_SENTINEL_MASTER_PROPERTY = "lettuce.sentinelMasterId";
	private static final String J2CACHE_JEDIS_MODE_PROPERTY = "redis.mode";
	private static final String J2CACHE_JEDIS_SENTINEL_MASTER_PROPERTY = "redis.cluster_name";


	/**
	 * Holds the Spring context, its Environment and the single J2CacheBuilder in static fields, so
	 * every J2CacheUtil instance and every static helper share one cache.
	 */
	private static class Inner {

		private static ApplicationContext context;
		private static Environment env;

		/**
		 * Stays null until a configuration loads and is built, and also stays null while
		 * cache.enabled is false.
		 */
		private static J2CacheBuilder builder;

		/**
		 * Re-runs init on each call while no builder exists. This depends on setContext having
		 * stored env first.
		 */
		public static J2CacheBuilder getJ2CacheBuilder() {
			if (null == builder) {
				init();
			}
			return builder;
		}

		public static ApplicationContext getContext() {
			return context;
		}

		/**
		 * Called from setApplicationContext. It stores the Environment before calling init,
		 * because both init paths read their settings from env.
		 */
		public static void setContext(ApplicationContext context) {
			Inner.context = context;
			Inner.env = getContext().getEnvironment();
			init();
		}

		private static void init(){
			// mixed, the default, overlays the Spring Redis settings onto the file. properties and
			// any other value load the file unchanged.
			String initMode = EnvUtil.getProperty(env, "j2cache.init.mode", "mixed");

			if("mixed".equalsIgnoreCase(initMode)){
				initJ2CacheFromProperties();
			}
			else if("properties".equalsIgnoreCase(initMode)){
				initJ2Cache();
			}
			else{
				initJ2Cache();
			}
		}

		private static void initJ2Cache(){
			// Once a builder exists, later calls, including a second context, leave it untouched.
			if (null != builder) {
				return;
			}

			// With cache.enabled=false no builder is created, so getJ2CacheBuilder returns null
			// and getChannel throws.
			boolean cached = env.getProperty("cache.enabled", Boolean.class, true);

			if (!cached) {
				return;
			}

			// The profile string goes into the file name as is, so dev,test yields
			// /config/j2cache-dev,test.properties.
			String active = env.getProperty("spring.profiles.active", "dev");

			String defaultConfigFile = String.format(CONFIG_FILE, active);
			String defaultRootConfigFile = String.format(ROOT_CONFIG_FILE, active);

			J2CacheConfig config = null;

			// Each failure falls through to the next path. A CacheException carrying every failure
			// is thrown only when all four fail.
			try {
				LOG.debug("Loading j2cache from {}", defaultConfigFile);
				config = J2CacheConfig.initFromConfig(defaultConfigFile);
			} catch (Exception e) {
				try {
					LOG.debug("Don't exist {}!", defaultConfigFile);
					LOG.debug("Loading j2cache from {}", defaultRootConfigFile);
					config = J2CacheConfig.initFromConfig(defaultRootConfigFile);
				} catch (Exception e1) {
					try {
						LOG.debug("Don't exist {}!", defaultRootConfigFile);
						LOG.debug("Loading j2cache from {}", DEFAULT_CONFIG_FILE);
						config = J2CacheConfig.initFromConfig(DEFAULT_CONFIG_FILE);
					} catch (Exception e2) {
						try {
							LOG.debug("Don't exist {}!", DEFAULT_CONFIG_FILE);
							LOG.debug("Loading j2cache from {}", DEFAULT_ROOT_CONFIG_FILE);
							config = J2CacheConfig.initFromConfig(DEFAULT_ROOT_CONFIG_FILE);
						} catch (Exception e3) {
							throw loadFailure(e1, e, e2, e3);
						}
					}
				}
			}


			builder = J2CacheBuilder.init(config);
		}

		/**
		 * Uses the same four-path fallback as initJ2Cache, but each file is first read as raw
		 * Properties and passed through transfer. Spring's spring.redis.* values therefore replace
		 * the file's Redis connection keys. A file with an unsupported provider or a blank Lettuce
		 * sentinel master also counts as a failure and moves on to the next path.
		 */
		private static void initJ2CacheFromProperties() {
			if (null != builder) {
				return;
			}

			boolean cached = env.getProperty("cache.enabled", Boolean.class, true);

			if (!cached) {
				return;
			}

			String active = env.getProperty("spring.profiles.active", "dev");

			String defaultConfigFile = String.format(CONFIG_FILE, active);
			String defaultRootConfigFile = String.format(ROOT_CONFIG_FILE, active);

			Properties properties = null;
			J2CacheConfig config = null;

			try {
				LOG.debug("Loading j2cache from {}", defaultConfigFile);
				properties = load(defaultConfigFile);
				transfer(properties);
				config = J2CacheConfig.initFromConfig(properties);
			} catch (Exception e) {
				try {
					LOG.debug("Don't exist {}!", defaultConfigFile);
					LOG.debug("Loading j2cache from {}", defaultRootConfigFile);
					properties = load(defaultRootConfigFile);
					transfer(properties);
					config = J2CacheConfig.initFromConfig(properties);
				} catch (Exception e1) {
					try {
						LOG.debug("Don't exist {}!", defaultRootConfigFile);
						LOG.debug("Loading j2cache from {}", DEFAULT_CONFIG_FILE);
						properties = load(DEFAULT_CONFIG_FILE);
						transfer(properties);
						config = J2CacheConfig.initFromConfig(properties);
					} catch (Exception e2) {
						try {
							LOG.debug("Don't exist {}!", DEFAULT_CONFIG_FILE);
							LOG.debug("Loading j2cache from {}", DEFAULT_ROOT_CONFIG_FILE);
							properties = load(DEFAULT_ROOT_CONFIG_FILE);
							transfer(properties);
							config = J2CacheConfig.initFromConfig(properties);
						} catch (Exception e3) {
							throw loadFailure(e1, e, e2, e3);
						}
					}
				}
			}


			builder = J2CacheBuilder.init(config);
		}

		/**
		 * The failure when no file loads: caused by the profile's root file, with the other
		 * files' failures kept as suppressed.
		 */
		private static CacheException loadFailure(Exception cause, Exception... others) {
			CacheException error = new CacheException("Failed to load j2cache configuration " + DEFAULT_ROOT_CONFIG_FILE, cause);
			for (Exception other : others) {
				error.addSuppressed(other);
			}
			return error;
		}

		private static void transfer(Properties properties){
			boolean ssl = EnvUtil.getProperty(env, REDIS_SSL_CONFIG_PROPERTY, Boolean.class, false);
			String host = EnvUtil.getProperty(env, REDIS_HOST_CONFIG_PROPERTY, "127.0.0.1");
			int port = EnvUtil.getProperty(env, REDIS_PORT_CONFIG_PROPERTY, Integer.class, 6379);
			String password = EnvUtil.getProperty(env, REDIS_PASSWORD_CONFIG_PROPERTY, "");
			int database = EnvUtil.getProperty(env, REDIS_DATABASE_CONFIG_PROPERTY, Integer.class, 0);
			int timeout = EnvUtil.getProperty(env, REDIS_TIMEOUT_CONFIG_PROPERTY, Integer.class, 3000);

			String clusterNodes = EnvUtil.getProperty(env, REDIS_CLUSTER_NODES_CONFIG_PROPERTY, "");
			// Nodes are read both as one string and, through EnvUtil.getProperties, as a list.
			// setJ2CacheRedisHosts uses the string when it is not blank and otherwise joins the
			// list.
			List<String> clusterNodeList = EnvUtil.getProperties(env, REDIS_CLUSTER_NODES_CONFIG_PROPERTY, String.class);
			String sentinelMaster = EnvUtil.getProperty(env, REDIS_SENTINEL_MASTER_CONFIG_PROPERTY, "");
			String sentinelNodes = EnvUtil.getProperty(env, REDIS_SENTINEL_NODES_CONFIG_PROPERTY, "");
			List<String> sentinelNodeList = EnvUtil.getProperties(env, REDIS_SENTINEL_NODES_CONFIG_PROPERTY, String.class);

			// The provider named in the file decides which client's keys are written. A missing
			// key gives null and reaches the throwing branch.
			String j2cache_L2_provider_class = properties.getProperty("j2cache.L2.provider_class");

			if(REDIS_TYPE_JEDIS.equals(j2cache_L2_provider_class)){
				// Pool sizes default to 10, 3 and 1 and are read from spring.redis.jedis.pool.*.
				// The lettuce branch reads spring.redis.lettuce.pool.* instead.
				int maxActiveInt = EnvUtil.getProperty(env, String.format(REDIS_POOL_MAX_ACTIVE_CONFIG_PROPERTY, REDIS_CLIENT_JEDIS), Integer.class, 10);
				int maxIdleInt = EnvUtil.getProperty(env, String.format(REDIS_POOL_MAX_IDLE_CONFIG_PROPERTY, REDIS_CLIENT_JEDIS), Integer.class, 3);
				int minIdelInt = EnvUtil.getProperty(env, String.format(REDIS_POOL_MIN_IDLE_CONFIG_PROPERTY, REDIS_CLIENT_JEDIS), Integer.class, 1);

				transferJedis(properties, ssl, host, port, password, database, timeout, maxActiveInt, maxIdleInt, minIdelInt, clusterNodes, clusterNodeList, sentinelMaster, sentinelNodes, sentinelNodeList);
			}
			else if(REDIS_TYPE_LETTUCE.equals(j2cache_L2_provider_class)){
				int maxActiveInt = EnvUtil.getProperty(env, String.format(REDIS_POOL_MAX_ACTIVE_CONFIG_PROPERTY, REDIS_TYPE_LETTUCE), Integer.class, 10);
				int maxIdleInt = EnvUtil.getProperty(env, String.format(REDIS_POOL_MAX_IDLE_CONFIG_PROPERTY, REDIS_TYPE_LETTUCE), Integer.class, 3);
				int minIdelInt = EnvUtil.getProperty(env, String.format(REDIS_POOL_MIN_IDLE_CONFIG_PROPERTY, REDIS_TYPE_LETTUCE), Integer.class, 1);

				transferLettuce(properties, ssl, host, port, password, database, timeout, maxActiveInt, maxIdleInt, minIdelInt, clusterNodes, clusterNodeList, sentinelMaster, sentinelNodes, sentinelNodeList);
			}
			else{
				throw new CacheException("J2Cache level 2 provider class '" + j2cache_L2_provider_class + "' is not support!!!");
			}
		}

		/**
		 * Sentinel nodes take precedence over cluster nodes, which take precedence over host and
		 * port. redis.cluster_name receives the sentinel master as given, without the blank check
		 * that transferLettuce applies.
		 */
		private static void transferJedis(Properties properties,
										  boolean ssl, String host, int port,
										  String password, int database, int timeout,
										  int maxActiveInt, int maxIdleInt, int minIdelInt,
										  String clusterNodes,List<String> clusterNodeList,
										  String sentinelMaster, String sentinelNodes, List<String> sentinelNodeList){
			//第一步：配置模式
			if(StringUtil.isNotBlank(sentinelNodes) || BeanUtils.isNotEmpty(sentinelNodeList)){
				properties.setProperty(J2CACHE_JEDIS_MODE_PROPERTY, "sentinel");
				properties.setProperty(J2CACHE_JEDIS_SENTINEL_MASTER_PROPERTY, sentinelMaster);
				setJ2CacheRedisHosts(properties, REDIS_TYPE_JEDIS, sentinelNodes, sentinelNodeList);
			}
			else if(StringUtil.isNotBlank(clusterNodes)|| BeanUtils.isNotEmpty(clusterNodeList)){
				properties.setProperty(J2CACHE_JEDIS_MODE_PROPERTY, "cluster");
				setJ2CacheRedisHosts(properties, REDIS_TYPE_JEDIS, clusterNodes, clusterNodeList);
			}
			else{
				properties.setProperty(J2CACHE_JEDIS_MODE_PROPERTY, "single");
				properties.setProperty(String.format(J2CACHE_REDIS_HOSTS_PROPERTY, REDIS_TYPE_JEDIS), host + ":" + port);
			}

			setJ2CacheRedisCommonProperties(properties, REDIS_TYPE_JEDIS, password, database, timeout, maxActiveInt, maxIdleInt, minIdelInt);
		}

		/**
		 * Follows the same precedence as transferJedis but writes lettuce.scheme. A sentinel setup
		 * needs spring.redis.sentinel.master, otherwise the CacheException sends
		 * initJ2CacheFromProperties to its next file.
		 */
		private static void transferLettuce(Properties properties,
											boolean ssl, String host, int port,
											String password, int database, int timeout,
											int maxActiveInt, int maxIdleInt, int minIdelInt,
											String clusterNodes,List<String> clusterNodeList,
											String sentinelMaster, String sentinelNodes, List<String> sentinelNodeList){

			//第一步：配置模式
			if(StringUtil.isNotBlank(sentinelNodes) || BeanUtils.isNotEmpty(sentinelNodeList)){
				if(StringUtil.isBlank(sentinelMaster)){
					throw new CacheException("Cannot empty of 'spring.redis.sentinel.master' !!!");
				}

				properties.setProperty(J2CACHE_LETTUCE_SCHEME_PROPERTY, "redis-sentinel");

				properties.setProperty(J2CACHE_LETTUCE_SENTINEL_MASTER_PROPERTY, sentinelMaster);

				setJ2CacheRedisHosts(properties, REDIS_TYPE_LETTUCE, sentinelNodes, sentinelNodeList);
			}
			else if(StringUtil.isNotBlank(clusterNodes)|| BeanUtils.isNotEmpty(clusterNodeList)){
				properties.setProperty(J2CACHE_LETTUCE_SCHEME_PROPERTY, "redis-cluster");
				setJ2CacheRedisHosts(properties, REDIS_TYPE_LETTUCE, clusterNodes, clusterNodeList);
			}
			else{
				properties.setProperty(J2CACHE_LETTUCE_SCHEME_PROPERTY, "redis");
				// ssl only switches the single-node scheme to rediss; the sentinel and cluster
				// schemes do not read it.
				if(ssl) {
					properties.setProperty(J2CACHE_LETTUCE_SCHEME_PROPERTY, "rediss");
				}
				properties.setProperty(String.format(J2CACHE_REDIS_HOSTS_PROPERTY, REDIS_TYPE_LETTUCE), host + ":" + port);
			}

			setJ2CacheRedisCommonProperties(properties, REDIS_TYPE_LETTUCE, password, database, timeout, maxActiveInt, maxIdleInt, minIdelInt);

		}

		/**
		 * mode is the provider value, so lettuce with database 2 writes lettuce.database=2.
		 * Spring's max-active becomes J2Cache's maxTotal.
		 */
		private static void setJ2CacheRedisCommonProperties(Properties properties,
											   String mode,
											   String password, int database, int timeout,
											   int maxActiveInt, int maxIdleInt, int minIdelInt){
			properties.setProperty(String.format(J2CACHE_REDIS_PASSWORD_PROPERTY, mode), password);
			properties.setProperty(String.format(J2CACHE_REDIS_DATABASE_PROPERTY, mode), database + "");
			properties.setProperty(String.format(J2CACHE_REDIS_TIMEOUT_PROPERTY, mode), timeout + "");

			properties.setProperty(String.format(J2CACHE_REDIS_MAX_TOTAL_PROPERTY, mode), maxActiveInt + "");
			properties.setProperty(String.format(J2CACHE_REDIS_MAX_IDLE_PROPERTY, mode),  maxIdleInt + "");
			properties.setProperty(String.format(J2CACHE_REDIS_MIN_IDLE_PROPERTY, mode),  minIdelInt + "");
		}

		/**
		 * A non-blank string is used as is. Otherwise the list is joined, so [a:26379, b:26379]
		 * becomes "a:26379,b:26379". Used for both sentinel and cluster nodes.
		 */
		private static void setJ2CacheRedisHosts(Properties properties, String mode, String nodes, List<String> nodeList){
			if(StringUtil.isNotBlank(nodes)){
				properties.setProperty(String.format(J2CACHE_REDIS_HOSTS_PROPERTY, mode), nodes);
			}
			else{
				properties.setProperty(String.format(J2CACHE_REDIS_HOSTS_PROPERTY, mode), StringUtil.join(nodeList, ","));
			}
		}


		/**
		 * The try-with-resources closes the stream. A read error becomes a CacheException, so the
		 * caller's fallback chain treats it like a missing file.
		 */
		private static Properties load(String resource) {
			Properties prop = new Properties();
			try (InputStream in = getConfigStream(resource)) {
				prop.load(in);
				return prop;
			} catch (IOException e) {
				throw new CacheException("Cannot load " + resource + " !!!", e);
			}
		}

		private static InputStream getConfigStream(String resource) {
			// The leading slash resolves the path from the classpath root. If nothing is found,
			// the parent of this class's loader is asked, and a file still missing throws.
			InputStream configStream = J2CacheUtil.class.getResourceAsStream(resource);
			if (configStream == null) {
				configStream = J2CacheUtil.class.getClassLoader().getParent().getResourceAsStream(resource);
			}
			if (configStream == null) {
				throw new CacheException("Cannot find " + resource + " !!!");
			}
			return configStream;
		}
	}

	/**
	 * The first call may trigger init through getJ2CacheBuilder. A null builder here means caching
	 * was disabled by cache.enabled.
	 */
	public static CacheChannel getChannel() {
		if (Inner.getJ2CacheBuilder() == null)
			throw new CacheException("Failed to load j2cache builder");
		return Inner.getJ2CacheBuilder().getChannel();
	}


	/**
	 * 清除所有缓存
	 */
	public static void flushAll() {
		// Only regions known to the L1 provider are listed, and each is cleared by name through
		// the channel.
		Collection<CacheChannel.Region> regions = getChannel().getL1Provider().regions();
		for (CacheChannel.Region region : regions) {
			getChannel().clear(region.getName());
		}
	}

	/**
	 * 清除指定的缓存
	 *
	 * @param region 缓存区域名称
	 */
	public static void flush(String region) {
		getChannel().clear(region);
	}


	/**
	 * Sizes come from the L1 provider's regions, keyed by region name, so a repeated name keeps
	 * the last size.
	 */
	public static Map<String, Long> sizeAll() {
		Map<String, Long> result = new HashMap<String, Long>();
		Collection<CacheChannel.Region> regions = getChannel().getL1Provider().regions();
		for (CacheChannel.Region region : regions) {
			result.put(region.getName(), region.getSize());
		}

		return result;
	}

	/**
	 * 获取指定缓存区域的大小
	 *
	 * @param regionName 缓存区域名称（忽略大小写）
	 * @return 缓存大小，区域不存在时返回-1
	 */
	public static Long size(String regionName) {
		Collection<CacheChannel.Region> regions = getChannel().getL1Provider().regions();
		for (CacheChannel.Region region : regions) {
			// Matches case-insensitively and returns the size of the first matching region.
			if (region.getName().equalsIgnoreCase(regionName)) {
				return region.getSize();
			}
		}
		return -1L;
	}

	public static void close() {
		// Because getJ2CacheBuilder retries init, calling close before any load may first build
		// the cache.
		if (null != Inner.getJ2CacheBuilder()) {
			Inner.getJ2CacheBuilder().close();
		}
	}

	/**
	 * Spring calls this when it creates the bean declared in FrameworkConfigure, which initialises
	 * the cache eagerly. Because the state is static, a later context replaces context and env but
	 * keeps an existing builder.
	 */
	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		Inner.setContext(context);
	}

}
