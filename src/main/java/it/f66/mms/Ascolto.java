package it.f66.mms;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Registrazione uniforme degli ascoltatori.
 *
 * Ogni classe segna i propri metodi con @EventHandler e passa sé stessa
 * a Ascolto.registra(): il tipo di evento si ricava dal parametro del
 * metodo, e la misura dei tempi viene cablata qui una volta sola
 * (gli eventi asincroni non vengono cronometrati). Voce: «ev:Classe.metodo».
 */
final class Ascolto {

    private Ascolto() {
    }

    static void registra(Plugin plugin, Tempi tempi, Listener listener) {
        for (Method m : metodi(listener.getClass())) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            // Bridge and synthetic methods are skipped so that one handler is not registered
            // twice. Only methods that take exactly one parameter can become executors.
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1) continue;
            Class<?> tipo = m.getParameterTypes()[0];
            if (!Event.class.isAssignableFrom(tipo)) continue;
            Class<? extends Event> tipoEv = tipo.asSubclass(Event.class);
            String voce = "ev:" + listener.getClass().getSimpleName() + "." + m.getName();
            EventExecutor core = EventExecutor.create(m, tipoEv);
            EventExecutor misurato = (l, ev) -> {
                // The executor can be handed events that are not of the parameter type, so those
                // are ignored before the method is invoked.
                if (!tipoEv.isInstance(ev)) return;
                // Asynchronous events skip tempi.inizio(), and fine() receives 0 for them.
                long t0 = ev.isAsynchronous() ? 0 : tempi.inizio();
                try {
                    core.execute(l, ev);
                } finally {
                    tempi.fine(voce, t0);
                }
            };
            Bukkit.getPluginManager().registerEvent(tipoEv, listener, eh.priority(),
                    misurato, plugin, eh.ignoreCancelled());
        }
    }

    /** I metodi pubblici (anche ereditati) più quelli dichiarati dalla classe, senza doppioni. */
    static Set<Method> metodi(Class<?> classe) {
        Method[] pubblici = classe.getMethods();
        Method[] dichiarati = classe.getDeclaredMethods();
        // The capacity is sized for both arrays and the load factor is 1, so the set never
        // rehashes. A public method declared by the class appears in both arrays and is kept only
        // once.
        Set<Method> tutti = new HashSet<>(pubblici.length + dichiarati.length, 1f);
        Collections.addAll(tutti, pubblici);
        Collections.addAll(tutti, dichiarati);
        return tutti;
    }
}
