// Stand-in: wire types of the device-link library and platform, written from their callers in
// this project. Compiled at build time with thrift 0.17.0 (see pom.xml); only what the callers use.
namespace java com.amazon.whisperlink.service

struct Route {
  1: string address
}

struct ExtendedInfo {
  1: optional string manufacturer
  2: optional string model
}

struct Device {
  1: string uuid
  2: string friendlyName
  3: optional map<string, Route> routes
  4: optional ExtendedInfo exInfo
}

// port: the loopback port of the server that hosts the service
struct Description {
  1: string sid
  2: optional i32 port
}

struct DescriptionFilter {
  1: string sid
  2: optional string deviceUuid
}

struct DeviceCallback {
  1: Device device
  2: Description callbackService
}

service Registrar {
  list<Device> getKnownDevices(1: DescriptionFilter filter)
  void addRegistrarListener(1: DeviceCallback cb)
  void deregisterCallback(1: DeviceCallback cb)
  list<string> getAvailableExplorers()
  void searchAll(1: string searchId, 2: list<string> explorers, 3: bool conservative)
  // asked of another process's platform when searching
  Device getLocalDevice()
  list<Description> getLocalServices()
}

service RegistrarCb {
  void discoveryComplete(1: string searchId)
  void searchComplete(1: string searchId)
  void serviceAdded(1: Device dev, 2: Description desc, 3: string explorerId)
  void serviceRemoved(1: Device dev, 2: Description desc, 3: string explorerId)
}
