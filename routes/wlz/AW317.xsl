<?xml version="1.0" encoding="UTF-8"?>
<!--
	Entry style sheet of the iWlz check (wlz.validation.ValidatingInputFactory, XSLT 1.0, the JDK's processor).
	Input: an iWlz AW317 message (namespace http://www.istandaarden.nl/iwlz/2_2/aw317/schema). Output: a
	<Resultaat> in namespace urn:pvm:wlz:validatie with one <Fout> for every rule violation found:
	  Code        the rule
	  Retourcode  the iWlz return code a receiver would answer with
	  Locatie     the path of the offending element
	  Details     what is wrong (names the element, never its value)
	The rules checked:
	  TR001 / 8001  Client/Bsn has 9 digits and passes the eleven-proof (weights 9..2 and -1).
	  TR002 / 8002  Client/Geboortedatum (yyyy-mm-dd) is not after Header/Dagtekening.
	  TR003 / 8003  in every element with a Begindatum and an Einddatum, the Einddatum is not before the Begindatum.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:aw317="http://www.istandaarden.nl/iwlz/2_2/aw317/schema"
	xmlns="urn:pvm:wlz:validatie" exclude-result-prefixes="aw317">

	<xsl:output method="xml" indent="yes"/>

	<xsl:template match="/">
		<Resultaat>
			<xsl:apply-templates select="aw317:Bericht/aw317:Client/aw317:Bsn" mode="TR001"/>
			<xsl:apply-templates select="aw317:Bericht/aw317:Client/aw317:Geboortedatum" mode="TR002"/>
			<xsl:apply-templates select="//*[aw317:Begindatum and aw317:Einddatum]" mode="TR003"/>
		</Resultaat>
	</xsl:template>

	<xsl:template match="*" mode="TR001">
		<xsl:variable name="b" select="normalize-space(.)"/>
		<xsl:variable name="sum" select="9 * substring($b, 1, 1) + 8 * substring($b, 2, 1) + 7 * substring($b, 3, 1)
			+ 6 * substring($b, 4, 1) + 5 * substring($b, 5, 1) + 4 * substring($b, 6, 1) + 3 * substring($b, 7, 1)
			+ 2 * substring($b, 8, 1) - substring($b, 9, 1)"/>
		<xsl:if test="string-length($b) != 9 or translate($b, '0123456789', '') != '' or $sum mod 11 != 0">
			<xsl:call-template name="fout">
				<xsl:with-param name="code">TR001</xsl:with-param>
				<xsl:with-param name="retourcode">8001</xsl:with-param>
				<xsl:with-param name="details">Bsn moet uit 9 cijfers bestaan en aan de elfproef voldoen.</xsl:with-param>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<xsl:template match="*" mode="TR002">
		<xsl:variable name="dagtekening" select="/aw317:Bericht/aw317:Header/aw317:Dagtekening"/>
		<xsl:if test="number(translate(., '-', '')) > number(translate($dagtekening, '-', ''))">
			<xsl:call-template name="fout">
				<xsl:with-param name="code">TR002</xsl:with-param>
				<xsl:with-param name="retourcode">8002</xsl:with-param>
				<xsl:with-param name="details">Geboortedatum mag niet na de Dagtekening van het bericht liggen.</xsl:with-param>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<xsl:template match="*" mode="TR003">
		<xsl:if test="number(translate(aw317:Einddatum, '-', '')) &lt; number(translate(aw317:Begindatum, '-', ''))">
			<xsl:call-template name="fout">
				<xsl:with-param name="code">TR003</xsl:with-param>
				<xsl:with-param name="retourcode">8003</xsl:with-param>
				<xsl:with-param name="details">Einddatum mag niet voor de Begindatum liggen.</xsl:with-param>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<!-- one Fout for the context element -->
	<xsl:template name="fout">
		<xsl:param name="code"/>
		<xsl:param name="retourcode"/>
		<xsl:param name="details"/>
		<Fout>
			<Code><xsl:value-of select="$code"/></Code>
			<Retourcode><xsl:value-of select="$retourcode"/></Retourcode>
			<Locatie><xsl:for-each select="ancestor-or-self::*">/<xsl:value-of select="local-name()"/></xsl:for-each></Locatie>
			<Details><xsl:value-of select="$details"/></Details>
		</Fout>
	</xsl:template>
</xsl:stylesheet>
