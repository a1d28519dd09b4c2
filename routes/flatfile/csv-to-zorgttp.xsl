<?xml version="1.0" encoding="UTF-8"?>
<!--
	Maps the generic form of a flat file (FlatFileAsXMLInputFactory: <csv><row rowNumber=".."><value column="..">)
	to ZorgTTP XML: one Record per non-empty row; the columns BSN, Geboortedatum (dd-MM-yyyy), Naam, Voorletters and
	Postcode are the identifying fields, every other column goes into Data as an element of its name, made an XML name
	(every character but ASCII letters, digits, _, - and . becomes _, a name that does not start with a letter gets _ in front).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:variable name="identifying" select="'|BSN|Geboortedatum|Naam|Voorletters|Postcode|'"/>

	<xsl:template match="/csv">
		<ZorgTTP>
			<PVM>
				<Header><Bestand><xsl:value-of select="@filename"/></Bestand></Header>
				<xsl:apply-templates select="row[value]"/>
			</PVM>
		</ZorgTTP>
	</xsl:template>

	<xsl:template match="row">
		<Record sourceRef="{@rowNumber}" type="01">
			<BSN><xsl:value-of select="value[@column='BSN']"/></BSN>
			<Birthdate pattern="dd-MM-yyyy"><xsl:value-of select="value[@column='Geboortedatum']"/></Birthdate>
			<Name><xsl:value-of select="value[@column='Naam']"/></Name>
			<Initials><xsl:value-of select="value[@column='Voorletters']"/></Initials>
			<Postalcode><xsl:value-of select="value[@column='Postcode']"/></Postalcode>
			<Data>
				<xsl:for-each select="value[not(contains($identifying, concat('|', @column, '|')))]">
					<xsl:variable name="letters" select="'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_'"/>
					<xsl:variable name="name" select="translate(@column, translate(@column, concat($letters, '0123456789-.'), ''), '________________________________')"/>
					<xsl:element name="{concat(substring('_', 1, number(not(contains($letters, substring(concat($name, '0'), 1, 1))))), $name)}">
						<xsl:value-of select="."/>
					</xsl:element>
				</xsl:for-each>
			</Data>
		</Record>
	</xsl:template>
</xsl:stylesheet>
