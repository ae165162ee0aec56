// Stand-in for the JS bridge's propagated exception: the project's RethrownException.
package js

typealias PropagatedException = app.dispatch.RethrownException
