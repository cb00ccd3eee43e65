/*
 * Builds a questionnaire as an ordered list of groups, each holding questions with their answer
 * options. Every group, question and option is created fresh for each instance, with every option
 * unselected. The constructor calls init, which chooses content by test type and appends the
 * groups returned by a builder method. Each builder first creates its questions, then adds them to
 * numbered groups whose info text is HTML, and returns the groups in the order they were added.
 * Both test types receive the same adherence groups.
 */
package com.seldalor.model.test;

import java.util.ArrayList;
import java.util.List;

public class Test {

    // Enums
    public enum TypeTest {
        FIRST_TEST,
        COMMON_TEST
    }

    // Vars
    public List<GroupTest> groupsTest = new ArrayList<>();

    // Constructor
    public Test(TypeTest type) {
        // init appends to the empty list from the field initialiser, so each new Test holds only
        // the groups for its type.
        this.init(type);
    }

    // Init
    private void init(TypeTest type) {
        // FIRST_TEST and COMMON_TEST call the same builder, so the type does not change the groups
        // produced. A null type throws NullPointerException at the switch.
        switch(type) {
            case FIRST_TEST:
                // Adherence Test
                this.groupsTest.addAll(this.initAdherenceTest());
                break;
            case COMMON_TEST:
                // Adherence Test
                this.groupsTest.addAll(this.initAdherenceTest());
                break;
            default:
                break;
        }
    }

    /**
     * Returns two groups, each with two questions; the question ids run from 0 to 3. Each question
     * has two checks, with ids 1 and 2, both false, so no answer starts selected. Group 1 carries
     * the intro text, and group 2 has empty info.
     */
    private List<GroupTest> initAdherenceTest() {
        List<GroupTest> groupsTest = new ArrayList<>();

        // Questions
        QuestionCheck question_0 = new QuestionCheck(0, "Se olvida alguna vez de tomar los medicamentos?");
        question_0.checks.add(new Check(1, "S", false));
        question_0.checks.add(new Check(2, "No", false));

        QuestionCheck question_1 = new QuestionCheck(1, "Toma los medicamentos a la hora indicada?");
        question_1.checks.add(new Check(1, "S", false));
        question_1.checks.add(new Check(2, "No", false));

        QuestionCheck question_2 = new QuestionCheck(2, "Cuando se encuentra bien, deja alguna vez de tomarlos?");
        question_2.checks.add(new Check(1, "S", false));
        question_2.checks.add(new Check(2, "No", false));

        QuestionCheck question_3 = new QuestionCheck(3, "Si alguna vez le sientan mal, deja de tomar la medicacin?");
        question_3.checks.add(new Check(1, "S", false));
        question_3.checks.add(new Check(2, "No", false));

        // Groups
        GroupTest group_1 = new GroupTest(1, "<p>Las preguntas que siguen se refieren al cumplimiento farmacolgico. Sus respuestas permitirn saber cul ha sido su comportamiento frente al tratamiento prescrito. Por favor, indique cul ha sido su actitud en las ltimas semanas.</p>");
        // The order of the add calls sets the order of both questions and groups in the lists; the
        // ids play no part in ordering.
        group_1.questions.add(question_0);
        group_1.questions.add(question_1);
        groupsTest.add(group_1);

        // An empty info string gives this group no intro text of its own.
        GroupTest group_2 = new GroupTest(2, "");
        group_2.questions.add(question_2);
        group_2.questions.add(question_3);
        groupsTest.add(group_2);

        return groupsTest;
    }

    /**
     * Builds nine groups holding twelve check questions, with ids 4 to 15, continuing after the
     * adherence ids. Option counts vary between 2, 3, 5 and 6, and each question numbers its
     * checks from 1.
     */
    private List<GroupTest> initQualityTest() {
        List<GroupTest> groupsTest = new ArrayList<>();

        // Questions
        QuestionCheck question_0 = new QuestionCheck(4, "En general, usted dira que su salud es:");
        question_0.checks.add(new Check(1, "Excelente", false));
        question_0.checks.add(new Check(2, "Muy buena", false));
        question_0.checks.add(new Check(3, "Buena", false));
        question_0.checks.add(new Check(4, "Regular", false));
        question_0.checks.add(new Check(5, "Mala", false));

        // Prompt texts may contain HTML tags such as <b>, just as group info does.
        QuestionCheck question_1 = new QuestionCheck(5, "<b>Esfuerzos moderados</b>, como mover una mesa, pasar la aspiradora, jugar a los bolos o caminar ms de 1 hora");
        question_1.checks.add(new Check(1, "S, me limita mucho", false));
        question_1.checks.add(new Check(2, "S, me limita un poco", false));
        question_1.checks.add(new Check(3, "No, no me limita nada", false));

        QuestionCheck question_2 = new QuestionCheck(6, "Subir <b>varios</b> pisos por la escalera");
        question_2.checks.add(new Check(1, "S, me limita mucho", false));
        question_2.checks.add(new Check(2, "S, me limita un poco", false));
        question_2.checks.add(new Check(3, "No, no me limita nada", false));

        QuestionCheck question_3 = new QuestionCheck(7, "<b>Hizo menos</b> de lo que hubiera querido hacer?");
        question_3.checks.add(new Check(1, "S", false));
        question_3.checks.add(new Check(2, "No", false));

        QuestionCheck question_4 = new QuestionCheck(8, "Tuvo que <b>dejar de hacer algunas tareas</b> en su trabajo o en sus actividades cotidianas?");
        question_4.checks.add(new Check(1, "S", false));
        question_4.checks.add(new Check(2, "No", false));

        QuestionCheck question_5 = new QuestionCheck(9, "<b>Hizo menos</b> de lo que hubiera querido hacer, <b>por algn problema emocional</b>?");
        question_5.checks.add(new Check(1, "S", false));
        question_5.checks.add(new Check(2, "No", false));

        QuestionCheck question_6 = new QuestionCheck(10, "No hizo su trabajo o sus actividades cotidianas tan <b>cuidadosamente</b> como de costumbre, <b>por algn problema emocional</b>?");
        question_6.checks.add(new Check(1, "S", false));
        question_6.checks.add(new Check(2, "No", false));

        QuestionCheck question_7 = new QuestionCheck(11, "Durante las 4 ltimas semanas, hasta qu punto el dolor le ha dificultado su trabajo habitual (incluido el trabajo fuera de casa y las tareas domsticas)?");
        question_7.checks.add(new Check(1, "Nada", false));
        question_7.checks.add(new Check(2, "Un poco", false));
        question_7.checks.add(new Check(3, "Regular", false));
        question_7.checks.add(new Check(4, "Bastante", false));
        question_7.checks.add(new Check(5, "Mucho", false));

        QuestionCheck question_8 = new QuestionCheck(12, "Se sinti calmado y tranquilo?");
        question_8.checks.add(new Check(1, "Siempre", false));
        question_8.checks.add(new Check(2, "Casi siempre", false));
        question_8.checks.add(new Check(3, "Muchas veces", false));
        question_8.checks.add(new Check(4, "Algunas veces", false));
        question_8.checks.add(new Check(5, "Slo alguna vez", false));
        question_8.checks.add(new Check(6, "Nunca", false));

        QuestionCheck question_9 = new QuestionCheck(13, "Tuvo mucha energa?");
        question_9.checks.add(new Check(1, "Siempre", false));
        question_9.checks.add(new Check(2, "Casi siempre", false));
        question_9.checks.add(new Check(3, "Muchas veces", false));
        question_9.checks.add(new Check(4, "Algunas veces", false));
        question_9.checks.add(new Check(5, "Slo alguna vez", false));
        question_9.checks.add(new Check(6, "Nunca", false));

        QuestionCheck question_10 = new QuestionCheck(14, "Se sinti desanimado y triste?");
        question_10.checks.add(new Check(1, "Siempre", false));
        question_10.checks.add(new Check(2, "Casi siempre", false));
        question_10.checks.add(new Check(3, "Muchas veces", false));
        question_10.checks.add(new Check(4, "Algunas veces", false));
        question_10.checks.add(new Check(5, "Slo alguna vez", false));
        question_10.checks.add(new Check(6, "Nunca", false));

        // This question has five options instead of six, and its checks are numbered 1 to 5. A
        // label therefore does not keep its id across questions: "Algunas veces" is id 4 in
        // question_8 but id 3 here.
        QuestionCheck question_11 = new QuestionCheck(15, "Durante las 4 ltimas semanas, con qu frecuencia la salud fsica o los problemas emocionales le han dificultado sus actividades sociales (como visitar a los amigos o familiares)?");
        question_11.checks.add(new Check(1, "Siempre", false));
        question_11.checks.add(new Check(2, "Casi siempre", false));
        question_11.checks.add(new Check(3, "Algunas veces", false));
        question_11.checks.add(new Check(4, "Slo alguna vez", false));
        question_11.checks.add(new Check(5, "Nunca", false));

        // Groups
        GroupTest group_0 = new GroupTest(0, "<p>Gracias por sus respuestas. El incumplimiento del tratamiento farmacolgico es la causa del fracaso de muchos tratamientos, conlleva serios problemas de calidad de vida y contribuye a que no se consigan resultados clnicos positivos.</p>");
        groupsTest.add(group_0);

        GroupTest group_1 = new GroupTest(1, "<p>Las preguntas que siguen se refieren a lo que usted piensa sobre su salud. Sus respuestas permitirn saber cmo se encuentra usted y hasta qu punto es capaz de hacer sus actividades habituales. Por favor, indique cul ha sido su condicin en las ltimas semanas.</p>");
        group_1.questions.add(question_0);
        groupsTest.add(group_1);

        GroupTest group_2 = new GroupTest(2, "<p>Las siguientes preguntas se refieren a actividades o cosas que usted podra hacer en un da normal. Su salud actual, le limita para hacer esas actividades o cosas? Si es as, cunto?</p>");
        group_2.questions.add(question_1);
        group_2.questions.add(question_2);
        groupsTest.add(group_2);

        GroupTest group_3 = new GroupTest(3, "<p>Durante las 4 ltimas semanas, ha tenido alguno de los siguientes problemas en su trabajo o en sus actividades cotidianas, a causa de su salud fsica?</p>");
        group_3.questions.add(question_3);
        group_3.questions.add(question_4);
        groupsTest.add(group_3);

        GroupTest group_4 = new GroupTest(4, "<p>Durante las 4 ltimas semanas, ha tenido alguno de los siguientes problemas en su trabajo o en sus actividades cotidianas, a causa de algn problema emocional (como estar triste, deprimido, o nervioso)?</p>");
        group_4.questions.add(question_5);
        group_4.questions.add(question_6);
        groupsTest.add(group_4);

        // Group ids run from 0 to 8 without gaps, but the variable names do not follow them:
        // group_4b has id 5 and group_5c has id 8.
        GroupTest group_4b = new GroupTest(5, "");
        group_4b.questions.add(question_7);
        groupsTest.add(group_4b);

        GroupTest group_5 = new GroupTest(6, "<p>Las preguntas que siguen se refieren a cmo se ha sentido y cmo le han ido las cosas durante las 4 ltimas semanas. En cada pregunta responda lo que se parezca ms a cmo se ha sentido usted. Durante las 4 ltimas semanas cunto tiempo...</p>");
        group_5.questions.add(question_8);
        groupsTest.add(group_5);

        GroupTest group_5b = new GroupTest(7, "");
        group_5b.questions.add(question_9);
        group_5b.questions.add(question_10);
        groupsTest.add(group_5b);

        GroupTest group_5c = new GroupTest(8, "");
        group_5c.questions.add(question_11);
        groupsTest.add(group_5c);

        return groupsTest;
    }

    /**
     * Returns one group, with id 11, holding a single QuestionValue with id 16. That question has
     * ten Value entries, added in ascending order of their first argument, 1L to 10L.
     */
    private List<GroupTest> initSatisfactionTest() {
        List<GroupTest> groupsTest = new ArrayList<>();

        // Questions
        QuestionValue question_0 = new QuestionValue(16, "La opinin general de la aplicacin de su mvil para recordarle la toma de medicacin ha sido:");
        question_0.values.add(new Value(1L, "1", 0));
        question_0.values.add(new Value(2L, "2", 1));
        question_0.values.add(new Value(3L, "3", 2));
        question_0.values.add(new Value(4L, "4", 3));
        question_0.values.add(new Value(5L, "5", 4));
        question_0.values.add(new Value(6L, "6", 5));
        question_0.values.add(new Value(7L, "7", 6));
        question_0.values.add(new Value(8L, "8", 7));
        question_0.values.add(new Value(9L, "9", 8));
        question_0.values.add(new Value(10L, "10", 9));

        // Groups
        GroupTest group_0 = new GroupTest(11, "<p>Estimado paciente, por favor, le agradeceramos pudiera contestarnos acerca de su satisfaccin en el programa.</p>");
        group_0.questions.add(question_0);
        groupsTest.add(group_0);

        return groupsTest;
    }

}
