/*
 * Holds one TransformQuad reference, fixed at construction.
 */
package unnamed;

class HostRef {
   final TransformQuad ref;

   HostRef(TransformQuad ref) {
      this.ref = ref;
   }
}
