// Stand-in for the part of Mixin that applies static @Accessor/@Invoker methods (game/library not available here): before the mods run, each accessor interface of the mods' mixin configs that has such methods is defined with those bodies reading the target's static field or calling its static method or constructor.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public final class StaticAccessors {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    private StaticAccessors() {
    }

    /** Defines every mixin interface with static accessors before anything loads it; returns how many. */
    static int apply(ClassLoader loader) throws IOException {
        List<String> mixins = new ArrayList<>();
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod = read(mods.nextElement().openStream());
            if (!mod.has("mixins")) continue;
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
                InputStream in = loader.getResourceAsStream(name);
                if (in == null) continue;
                JsonObject json = read(in);
                String pkg = json.get("package").getAsString();
                for (String side : List.of("mixins", "client")) {
                    if (json.has(side)) for (JsonElement mixin : json.getAsJsonArray(side)) mixins.add(pkg + "." + mixin.getAsString());
                }
            }
        }
        Map<String, byte[]> transformed = new LinkedHashMap<>();
        for (String mixin : mixins) {
            byte[] bytes = transform(loader, mixin);
            if (bytes != null) transformed.put(mixin, bytes);
        }
        int applied = 0;
        for (Map.Entry<String, byte[]> entry : transformed.entrySet()) {
            byte[] bytes = entry.getValue();
            String pkg = entry.getKey().substring(0, entry.getKey().lastIndexOf('.'));
            // The class is defined through the lookup of a class of its package that is not redefined itself.
            for (String neighbour : mixins) {
                if (transformed.containsKey(neighbour) || !neighbour.substring(0, neighbour.lastIndexOf('.')).equals(pkg)) continue;
                try {
                    Class<?> host = Class.forName(neighbour, false, loader);
                    MethodHandles.privateLookupIn(host, MethodHandles.lookup()).defineClass(bytes);
                    applied++;
                } catch (ReflectiveOperationException | LinkageError e) {
                    continue;
                }
                break;
            }
        }
        return applied;
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The mixin interface with its static accessor bodies replaced, or null when it has none. */
    private static byte[] transform(ClassLoader loader, String mixin) throws IOException {
        InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class");
        if (in == null) return null;
        ClassNode node = new ClassNode();
        try (in) {
            new ClassReader(in).accept(node, 0);
        }
        Type target = target(node);
        if ((node.access & Opcodes.ACC_INTERFACE) == 0 || target == null) return null;
        boolean changed = false;
        for (MethodNode method : node.methods) {
            // Only static accessors and invokers get bodies here, and instance ones are left
            // unchanged, whereas Mixin implements both kinds.
            if ((method.access & Opcodes.ACC_STATIC) == 0 || method.visibleAnnotations == null && method.invisibleAnnotations == null) continue;
            AnnotationNode gen = annotation(method, ACCESSOR);
            boolean invoker = gen == null;
            if (invoker) gen = annotation(method, INVOKER);
            if (gen == null) continue;
            String name = value(gen);
            // Unlike Mixin, which decapitalizes an inferred name (getFoo targets foo), the prefix
            // is stripped here with the case kept, so getFoo looks up a member named Foo unless
            // the annotation gives a value.
            if (name == null) name = method.name.replaceFirst("^.*\\$", "").replaceFirst("^(get|set|is|invoke|call)", "");
            method.instructions.clear();
            method.tryCatchBlocks.clear();
            if (method.localVariables != null) method.localVariables.clear();
            GeneratorAdapter code = new GeneratorAdapter(method, method.access, method.name, method.desc);
            code.push(target);
            code.push(name);
            code.push(method.desc);
            code.push(invoker);
            code.loadArgArray();
            // Each applied body goes through reflection in call on every use, where Mixin writes
            // direct field and method instructions instead.
            code.invokeStatic(Type.getType(StaticAccessors.class), new org.objectweb.asm.commons.Method("call",
                    "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Z[Ljava/lang/Object;)Ljava/lang/Object;"));
            Type result = Type.getReturnType(method.desc);
            if (result.getSort() == Type.VOID) code.pop();
            else code.unbox(result);
            code.returnValue();
            code.endMethod();
            changed = true;
        }
        if (!changed) return null;
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String a, String b) {
                return "java/lang/Object";
            }
        };
        node.accept(writer);
        return writer.toByteArray();
    }

    private static Type target(ClassNode node) {
        List<AnnotationNode> all = new ArrayList<>();
        if (node.visibleAnnotations != null) all.addAll(node.visibleAnnotations);
        if (node.invisibleAnnotations != null) all.addAll(node.invisibleAnnotations);
        for (AnnotationNode annotation : all) {
            if (!annotation.desc.equals(MIXIN) || annotation.values == null) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals("value") && annotation.values.get(i + 1) instanceof List<?> types && !types.isEmpty()) {
                    return (Type) types.getFirst();
                }
            }
        }
        return null;
    }

    private static AnnotationNode annotation(MethodNode method, String desc) {
        for (List<AnnotationNode> list : new List[] {method.visibleAnnotations, method.invisibleAnnotations}) {
            if (list != null) for (AnnotationNode annotation : list) if (annotation.desc.equals(desc)) return annotation;
        }
        return null;
    }

    private static String value(AnnotationNode annotation) {
        if (annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals("value") && !"".equals(annotation.values.get(i + 1))) return (String) annotation.values.get(i + 1);
        }
        return null;
    }

    /** What an applied accessor does: get or set the static field, call the static method or the constructor. */
    public static Object call(Class<?> owner, String name, String descriptor, boolean invoker, Object[] args) throws Throwable {
        try {
            if (!invoker) {
                Field field = accessible(owner.getDeclaredField(name));
                if (args.length == 0) return field.get(null);
                field.set(null, args[0]);
                return null;
            }
            Class<?>[] types = MethodType.fromMethodDescriptorString(descriptor, owner.getClassLoader()).parameterArray();
            if (name.equals("<init>")) {
                Constructor<?> constructor = accessible(owner.getDeclaredConstructor(types));
                return constructor.newInstance(args);
            }
            Method method = accessible(owner.getDeclaredMethod(name, types));
            return method.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static <T extends AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }
}
