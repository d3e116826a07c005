package unnamed;

class TargetHolder
{
    /**
     * Set once at construction and never reassigned.
     */
    final TransformQuad delegate;
    TargetHolder(TransformQuad delegate) { this.delegate = delegate; }
}
