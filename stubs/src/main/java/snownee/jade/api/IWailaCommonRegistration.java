// Stand-in for Jade's IWailaCommonRegistration: where plugins register server-data providers (none are used by this mod).
package snownee.jade.api;

public interface IWailaCommonRegistration {
}
