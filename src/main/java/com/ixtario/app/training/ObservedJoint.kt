/*
 * Enumerates eight body points, from head down to ankle, for observation.
 */
package com.ixtario.app.training

enum class ObservedJoint { HEAD, SHOULDER, ELBOW, WRIST, FINGERS, HIP, KNEE, ANKLE }
