/*
 * Reports how many processors the Java runtime currently makes available.
 */
package cpu;

final class CpuInfo {
    static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
