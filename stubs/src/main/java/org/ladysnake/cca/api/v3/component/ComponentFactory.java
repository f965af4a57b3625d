// Stand-in for Cardinal Components' ComponentFactory: makes a provider's component.
package org.ladysnake.cca.api.v3.component;

@FunctionalInterface
public interface ComponentFactory<T, C extends Component> {
    C createComponent(T provider);
}
