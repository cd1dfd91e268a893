package com.intellij.kubernetes.database

/**
 * A database known by its image, with the environment variables its image reads the user,
 * password and database from.
 */
enum class KubernetesPortForwardingDatabaseType(
  val userEnv: String,
  val passwordEnv: String,
  val databaseEnv: String,
  vararg val repositories: String
) {
  /**
   * Both repository names map to PostgreSQL.
   */
  POSTGRESQL("POSTGRES_USER", "POSTGRES_PASSWORD", "POSTGRES_DB", "postgres", "postgresql"),
  MYSQL("MYSQL_USER", "MYSQL_PASSWORD", "MYSQL_DATABASE", "mysql"),
  MARIADB("MARIADB_USER", "MARIADB_PASSWORD", "MARIADB_DATABASE", "mariadb")
}

object KubernetesDatabaseTypes {
  /**
   * The type of a database image by its repository name, without registry, path, tag or digest:
   * "docker.io/library/postgres:16" is PostgreSQL.
   */
  fun getDatabaseType(image: String?): KubernetesPortForwardingDatabaseType? {
    // The digest is cut first since it contains ':': "reg.io:5000/bitnami/mysql:8@sha256:ab" gives
    // "mysql:8", then "mysql".
    val repository = image?.substringBefore('@')?.substringAfterLast('/')?.substringBefore(':') ?: return null
    // An exact match, so "postgres-exporter" is no database.
    return KubernetesPortForwardingDatabaseType.entries.firstOrNull { repository in it.repositories }
  }
}

/**
 * The data source of a forwarded database port; [credentials] is null when they could not be read.
 */
data class KubernetesPortForwardingDataSourceConfig(
  val hostAddress: String,
  val localPort: Int,
  val containerPort: Int,
  val databaseType: KubernetesPortForwardingDatabaseType,
  val podName: String,
  val resourceKind: String,
  val namespace: String,
  val kubernetesContextName: String,
  val credentials: KubernetesDatabaseCredentials?
)

/**
 * What the containers' environment gives; null where it says nothing.
 */
data class KubernetesDatabaseCredentials(val user: String?, val password: String?, val database: String?)
