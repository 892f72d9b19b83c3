package io.lornelix.server;

/**
 * Diagnostic part of the cluster singleton; nothing reads it yet.
 */
public class ClusterDiagnostic {
}
